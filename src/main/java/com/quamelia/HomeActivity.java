/*
 * Home screen activity that renders its menu list from a stored "home.plist" screen description,
 * walks linked landing screens so they are stored too, and shows an alert for any push message
 * passed in a "title" extra. At launch it picks one of two setup paths from the preference flag
 * for finished setup, may ask for credentials, registers the messaging token with the backend, and
 * on Android 13 and later asks for notification permission. The credential check runs on a worker
 * thread and posts outcome codes 1, 2 or 3 to a Handler on the main thread, which either accepts
 * the login or shows the prompt again. AppPreferences is the state shared across these paths:
 * credentials, member number, session ID, registration ID, registration flag and the latest
 * published app version. Many branches compare the built-in string "ibew668" with fixed names, so
 * which features run is set when the code is built.
 */
package com.quamelia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityHomeBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RetrofitError;

/**
 * Overrides the base activity hooks getBackgroundFileName, hasData and setupData, and adds
 * screen-specific login, update and registration handling on top of them.
 */
public class HomeActivity extends BasicActivity {

    private static final String TAG = "HomeActivity";
    private ScreenAdapter adapter;
    /**
     * Names of plist screens that cachePage has already handled in this activity instance; it is
     * created on first use and keeps the recursive walk from visiting a screen twice.
     */
    private Set<String> pages;

    public String externalRegistrationId;

    private int nbrAttempts;
    public String versionfetched = "N";

    public int versionNumberfromDB;
    private String url;

    ActivityHomeBinding binding;

    // Notification permission request code for Android 13+
    int REQUEST_CODE_NOTIFICATION_PERMISSION = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The base onCreate must run before the layout is inflated and the views are used.
        super.onCreate(savedInstanceState);

        // Inflate layout with ViewBinding
        binding = ActivityHomeBinding.inflate(getLayoutInflater());
        // Analytics
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The binding has to be set as content before loadClientBackground and moveListViewDown
        // run, because both reach views through the binding.
        setContentView(binding.getRoot());

        // Load client background image
        loadClientBackground();

        // Move list view down 250dp
        moveListViewDown();

        AppPreferences appPreferences = new AppPreferences(this);
        // When setup is done, cached data is rendered at once and setupInitialData is still called
        // with false; otherwise only setupInitialData runs, with true, and the background is set
        // up since setupData has not run yet.
        if (appPreferences.isSetupDone()) {
            // setup UI and fetch all data
            setupData("home.plist");
            setupInitialData("home.plist", false);
        } else {
            setupInitialData("home.plist", true);
            setupBackground(binding.mainLayout);
        }

        // A push notification that starts this activity carries its text in the "title" extra,
        // which is shown in a dialog that cannot be cancelled; onNewIntent applies the same
        // handling when a new intent is delivered to this activity.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("title")) {
                    String title = getIntent().getExtras().getString("title");
                    Log.d(getClass().getName(), "Push message: " + title);
                    promptAlert(title);
                }
            }
        }
        if ("ibew668".toLowerCase().contains("amfa")) {
            checkForMemberNumber();
        }

        // Clients that ask for credentials on launch
        if ("ibew668".equalsIgnoreCase("gojetibt618") ||
                "ibew668".equalsIgnoreCase("dcsea") ||
                "ibew668".equalsIgnoreCase("ibewlocal531") ||
                "ibew668".equalsIgnoreCase("testsite016")) {
            // For the listed names a login is required at launch, and the dialog appears only when
            // isCredentialAvailable reports no stored login.
            if (!isCredentialAvailable()) {
                promptForCredentials();
            }
        }

        // Clients whose login page is the home page must log in on launch
        String loginPage = Screen.getLoginPage();
        // Screen holds the login page setting statically; the null check lets apps without that
        // setting skip the prompt.
        if (loginPage != null) {
            if (loginPage.equals("login=homepage")) {
                if (!isCredentialAvailable()) {
                    promptForCredentials();
                }
            }
        }
        // Register the Firebase messaging token with the backend
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // The token arrives asynchronously; a failed task or an empty result only prints the
            // exception, and registration is tried again on the next launch because nothing is
            // stored.
            if (task.isSuccessful() && task.getResult() != null) {
                sendRegistrationIdToBackend(task.getResult());
            } else {
                Exception e = task.getException();
                if (e != null) e.printStackTrace();
            }
        });

        // Notification permissions at launch (Android 13+)
        if (Build.VERSION.SDK_INT >= 33) {
            // POST_NOTIFICATIONS is a runtime permission from API 33; the request is made only
            // while no rationale is expected, so after the system reports that a rationale should
            // be shown, no request is made here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION_PERMISSION);
                }
            }
        }
    }

    @Override
    protected String getBackgroundFileName() {
        // Supplies no background file name to the base class; the background comes from
        // loadClientBackground.
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent still returns the launch intent and a later call
        // to onCreate-style logic would not see this message.
        super.onNewIntent(intent);
        if (intent != null) {

            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("title")) {
                    String title = intent.getExtras().getString("title");
                    Log.d(getClass().getName(), "Push message: " + title);
                    promptAlert(title);
                }
            }
        }
    }

    @Override
    protected boolean hasData() {
        // Reports data as present exactly when setup is recorded as done, the same flag onCreate
        // uses to choose its path.
        AppPreferences appPreferences = new AppPreferences(this);
        return appPreferences.isSetupDone();
    }

    private void setupUI() {
        FileHandler fileHandler = new FileHandler(this);
        // Precondition: home.plist must already be stored, because its elements are read right
        // away to build the adapter.
        Screen screen = fileHandler.getScreen("home.plist");
        adapter = new ScreenAdapter(this, screen.getScreenElements());
        // Hide the convention menu item unless the member is a delegate
        if ("ibew668".equalsIgnoreCase("brs2023") ) {
            List<ScreenElement> screenElementList = screen.getScreenElements();
            int indexOfRecord = 0;
            int removalIndex = 0;
            for (ScreenElement screenElement : screenElementList){
                if (screenElement.getTitle().equalsIgnoreCase("54th Regular Convention")){
                    AppPreferences appPreferences = new AppPreferences(this);
                    String memberNumber = appPreferences.getMemberNumber();
                    if (memberNumber == null || memberNumber.isEmpty()){
                        screenElementList.remove(indexOfRecord);
                        removalIndex = indexOfRecord;
                    } else {
                        if (memberNumber.equalsIgnoreCase("2026 Convention Delegates") ) {
                            // Let menu items show to user
                            removalIndex = 0;
                        } else {
                            screenElementList.remove(removalIndex);
                        }
                    }
                }
                indexOfRecord++;
            }
        }

        // Each tapped row is mapped back to its ScreenElement by position through the adapter and
        // handed to handleEvent.
        binding.listView.setAdapter(adapter);
        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScreenElement screenElement = (ScreenElement) adapter.getItem(position);
                handleEvent(screenElement);
            }
        });

        // Banner for stancodsa
        if ("ibew668".equalsIgnoreCase("stancodsa")   ) {
            binding.bannerWebView.loadUrl("http://apps.appmaker.example/clients/stancodsa/banner2.gif");
            binding.bannerWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupData(String plistName) {
        // The background is applied on every call, but the list is rebuilt only for home.plist,
        // because other plists are stored for later screens and not shown here.
        setupBackground(binding.mainLayout);

        if (plistName.equals("home.plist")) {
            // refresh and reload UI with new data
            setupUI();
        }
        // Runs for every plist, so landing screens linked from the given one are stored before the
        // user opens them.
        cachePage(plistName);

        // Show app version
        String appType = Screen.getAppType();
        // A null app type skips both the update check and the version label; only "private" apps
        // compare with the stored latest version.
        if (appType != null) {
            if (appType.equals("private")) {
                AppPreferences appPreferences = new AppPreferences(this);
                String latestAppVersion = appPreferences.getAppVersion();
                checkForAppUpdate(latestAppVersion);
            }

            PackageInfo pinfo = null;
            int versionNumber = 0;
            try {
                pinfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                // The label shows the installed version code, for example a versionCode of 42
                // gives "Version: 42"; if the package lookup fails the label keeps its layout
                // text.
                versionNumber = pinfo.versionCode;
                binding.txtVersion.setText("Version: " + versionNumber);
                binding.txtVersion.setTextColor(getResources().getColor(R.color.list_view_text_color));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Depth-first walk over landing links. Set.add returns false for a name already present, which
     * ends the recursion; for example, if home links to A and A links back to home, the walk adds
     * home, then A, then stops at home. A screen not yet stored is handed to setupInitialData and
     * its own links are not visited in this pass.
     */
    private void cachePage(String plistName) {
        if (this.pages == null) {
            this.pages = new HashSet<>();
        }

        if (this.pages.add(plistName)) {
            FileHandler fileHandler = new FileHandler(this);
            Screen screen = fileHandler.getScreen(plistName);
            if (screen == null) {
                setupInitialData(plistName, false);
            } else {
                List<ScreenElement> screenElements = screen.getScreenElements();
                for (ScreenElement screenElement : screenElements) {
                    // For landing elements, getTypeExtra is treated as the plist name of the
                    // linked screen.
                    if (screenElement.getType().equals("landing")) {
                        cachePage(screenElement.getTypeExtra());
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Returns the base class result so any menu setup it does is kept.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_info) {
            showInfoScreen();
        }

        // The base class still sees every item, including the info item handled above, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showInfoScreen() {
        String url = "https://apps.appmaker.example/info/mobile_UAinfo.html";
        // Opened in the app's own web view under the title "Info".
        launchWebViewWithUrl(url, "Info", false);
    }

    /**
     * Background lookup of the member number. The URL template is picked by comparing "ibew668"
     * with four names, each later match replacing the earlier value, and an empty string remains
     * when none match. The stored username and the password passed through StringUtils.getMD5 fill
     * the two %s slots.
     */
    private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            final AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            String urlString = "ibew668".equalsIgnoreCase("AMFA") ? "https://www.union-a.example/app/user.cfm?action=applogin&username=%s&password=%s" : "";
            urlString = "ibew668".equalsIgnoreCase("AMFA32") ? "https://www.union-b.example/app/user.cfm?action=applogin&username=%s&password=%s" : urlString;
            urlString = "ibew668".equalsIgnoreCase("AMFA14") ? "https://www.union-c.example/app/user.cfm?action=applogin&username=%s&password=%s" : urlString;
            urlString = "ibew668".equalsIgnoreCase("brs2023") ? "https://www.union-d.example/app/user.cfm?action=applogin&username=%s&password=%s" : urlString;

            String fullUrl = String.format(urlString, appPreferences.getUsername(), StringUtils.getMD5(appPreferences.getPassword()));
            // Runs on the AsyncTask worker thread, so the blocking request stays off the main
            // thread; a null response makes the task return null.
            String response = NetUtils.executeGetRequest(fullUrl);

            if (response != null) {
                // The member number is the text after the last comma; some variants also cut at
                // the last '|'. For "ok,12345|" the last comma is at 2 and the bar at 8, giving
                // "12345", while the first variant keeps "12345|". A bar position of -1 or 0 fails
                // the > 0 test, so the text runs to the end.
                String memberNumber = "ibew668".equalsIgnoreCase("AMFA")
                        ? response.substring(response.lastIndexOf(',') + 1)
                        : "";

                memberNumber = "ibew668".equalsIgnoreCase("AMFA32")
                        ? response.substring(response.lastIndexOf(',') + 1,
                        (response.lastIndexOf('|') > 0) ? response.lastIndexOf('|') : (response.length()))
                        : memberNumber;

                memberNumber = "ibew668".equalsIgnoreCase("AMFA14")
                        ? ((response.lastIndexOf('|') > 0)
                        ? response.substring(response.lastIndexOf(',') + 1, response.lastIndexOf('|')).replace("|", "")
                        : response.substring(response.lastIndexOf(',') + 1))
                        : memberNumber;

                memberNumber = "ibew668".equalsIgnoreCase("brs2023")
                        ? ((response.lastIndexOf('|') > 0)
                        ? response.substring(response.lastIndexOf(',') + 1, response.lastIndexOf('|')).replace("|", "")
                        : response.substring(response.lastIndexOf(',') + 1))
                        : memberNumber;

                return memberNumber;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String memberNumber) {
            super.onPostExecute(memberNumber);
            // onPostExecute runs on the main thread, which is what allows updateMemberNumber to
            // change the action bar.
            updateMemberNumber(memberNumber);
        }

    };

    /**
     * Requires a stored, non-empty username and one of the four matching names; a cached member
     * number is shown directly, and only a missing one starts the network lookup.
     */
    private void checkForMemberNumber() {
        final AppPreferences appPreferences = new AppPreferences(this);
        if (("ibew668".equalsIgnoreCase("AMFA")
                || "ibew668".equalsIgnoreCase("AMFA32")
                || "ibew668".equalsIgnoreCase("AMFA14")
                || "ibew668".equalsIgnoreCase("brs2023")) && appPreferences.getUsername() != null
                && !appPreferences.getUsername().isEmpty()) {
             if (appPreferences.getMemberNumber() == null ||
                    appPreferences.getMemberNumber().isEmpty()) {
                // The task is a single field instance and an AsyncTask can be executed only once,
                // so this path starts the lookup at most once per activity instance.
                memberNumberFetch.execute((Void) null);
            } else {
                getSupportActionBar().setSubtitle("Member#: " + appPreferences.getMemberNumber());
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, and Cancel finishes the activity, so
     * the user either submits credentials or leaves the home screen.
     */
    private void promptForCredentials() {
        final AppPreferences appPreferences = new AppPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Members Only Area");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_credentials, null);
        builder.setView(view);
        final EditText etUsername = view.findViewById(R.id.etUsername);
        final EditText etPassword = view.findViewById(R.id.etPassword);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The device ID sent is the registration ID that sendRegistrationIdToBackend
                // stores only after a successful registration.
                String deviceID = appPreferences.getRegId();
                // The username is URI-encoded, while the password only has spaces replaced by %20;
                // these encoded forms are what checkForAuthentication sends and later stores.
                String username = Uri.encode(etUsername.getText().toString());
                String password = etPassword.getText().toString().replaceAll(" ", "%20");
                checkForAuthentication(username, password, deviceID);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the login request and runs it on a new thread, since Android does not allow network
     * calls on the main thread. The password is hashed with StringUtils.getMD5 except for
     * "ibewlocal531", and the outcome is posted to the handler as code 1, 2 or 3 because the UI
     * can only be changed on the main thread.
     */
    private void checkForAuthentication(final String username, final String password, final String deviceID) {

        final AppPreferences appPreferences = new AppPreferences(this);

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                String loginURL = Screen.getLoginUrl();

                String password_md5 = "ibew668".equalsIgnoreCase("ibewlocal531") ? password : StringUtils.getMD5(password);
                String fullurl = loginURL + "&action=applogin&"
                        + "username=" + username.trim() + "&password=" + password_md5.trim() + "&deviceID=" + deviceID;

                Log.i(TAG, "Login URL: " + loginURL);
                // For "ibewlocal531" a session ID lookup is started, and if the login URL contains
                // "SID=" the request URL becomes the login URL followed by the SID that is stored
                // at that point.
                if ("ibew668".equalsIgnoreCase("ibewlocal531")) {
                    String sidUrl = "https://www.union-e.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&" + "username=" + username.trim() + "&password=" + password.trim();
                    SIDFetch.execute(sidUrl);
                    if (loginURL.contains("SID=")) {
                        fullurl = loginURL + appPreferences.getSID();
                    }
                }

                String response = NetUtils.executeGetRequest(fullurl);
                String errorText = Screen.getIncorrectText();
                // When Screen supplies no incorrect-login text, "Incorrect" is used for "dcsea"
                // and "tcslea" and "<b>Incorrect" for all other names.
                if (errorText.length() < 1) {
                    if ("ibew668".equalsIgnoreCase("dcsea") || "ibew668".equalsIgnoreCase("tcslea")) {
                        errorText = "Incorrect";
                    } else {
                        errorText = "<b>Incorrect";
                    }
                }

                if (response != null) {
                    // A reply counts as a rejection only if it contains both "errortext" and the
                    // incorrect text, for example "...errortext...<b>Incorrect password" gives
                    // code 2; any other non-null reply is taken as success and the credentials are
                    // saved.
                    if (response.contains("errortext") && response.contains(errorText)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        new AppPreferences(getApplicationContext()).updateUsernamePassword(username, password);
                        handler.sendEmptyMessage(1);
                    }
                } else { // no response
                    handler.sendEmptyMessage(3);
                }
            }
        };
        thread.start();
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there; codes:
     * 1 success, 2 rejected credentials, 3 no reply.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3) {//no communication
                couldNotAuthenticate();
            } else if (msg.what == 2) { // Authentication Failure - msg.what=2
                authenticationFailed();
            } else if (msg.what == 1) { // Authentication Success - msg.what=1
                authenticationOK();
            }
        }
    };

    private void authenticationOK() {
        AppPreferences appPreferences = new AppPreferences(this);
        String username = appPreferences.getUsername();
        String password = appPreferences.getPassword();
    }

    /**
     * A rejection shows a toast and opens the prompt again, so the user is asked until a login
     * succeeds or Cancel closes the activity.
     */
    private void authenticationFailed() {
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    // No communication while checking credentials
    private void couldNotAuthenticate() {
        // Same retry loop as a rejection, with a message about the failed connection instead.
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            return externalRegistrationId;
        }

        @Override
        protected void onPostExecute(String id) {
            super.onPostExecute(id);
        }
    };

    /**
     * Fetches a session ID with OkHttp. It returns null for a missing or blank URL, no active
     * network, a non-2xx status, a missing body or any exception. An error raised by the
     * connectivity check itself is ignored and the request is tried anyway.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {

        @Override
        protected String doInBackground(final String... params) {
            // Validate input early
            final String urlStr = (params != null && params.length > 0) ? params[0] : null;
            if (urlStr == null || urlStr.trim().isEmpty()) {
                return null;
            }

            // Quick connectivity check
            try {
                final ConnectivityManager connectivityManager =
                        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                final NetworkInfo nwInfo = connectivityManager != null
                        ? connectivityManager.getActiveNetworkInfo()
                        : null;
                if (nwInfo == null || !nwInfo.isConnected()) {
                    Log.w("SIDFetch", "No network connection");
                    return null;
                }
            } catch (Exception ignore) {
                // Non-fatal: continue to try the request
            }

            // Connect timeout 10 seconds and read timeout 15 seconds, so a stalled server fails
            // the fetch within about 25 seconds.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(urlStr)
                    .build();

            // try-with-resources closes the Response and its body on every exit path.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w("SIDFetch", "HTTP " + response.code());
                    return null;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    Log.w("SIDFetch", "Empty body");
                    return null;
                }

                // The whole body text is stored as the SID with no trimming, so a body of "abc"
                // followed by a newline is saved with the newline.
                String sid = body.string();
                // Persist the SID
                AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                appPreferences.setSID(sid);

                return sid;

            } catch (UnknownHostException e) {
                Log.e("SIDFetch", "DNS failed", e);
                return null;
            } catch (SSLException e) {
                Log.e("SIDFetch", "SSL error", e);
                return null;
            } catch (IOException e) {
                Log.e("SIDFetch", "Network IO error", e);
                return null;
            } catch (Exception e) {
                Log.e("SIDFetch", "Unexpected error", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String sid) {
            super.onPostExecute(sid);
            // The subtitle changes only when a SID was fetched; every failure leaves it as it was.
            if (sid != null) {
                getSupportActionBar().setSubtitle("SID: " + sid);
            }
        }
    };

    /**
     * latestAppVersion must be a decimal integer string, or Integer.parseInt throws
     * NumberFormatException. The prompt needs both versions above zero and the installed one
     * lower, for example installed 41 and server 42 opens the release 42 APK link; if the package
     * lookup fails the installed value stays 0 and no prompt appears.
     */
    private void checkForAppUpdate(String latestAppVersion) {
        int versionFromServer = Integer.parseInt(latestAppVersion);
        PackageInfo pinfo = null;
        int versionNumber = 0;
        try {
            pinfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNumber = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (versionNumber > 0 && versionFromServer > 0 && versionNumber < versionFromServer) {
            Log.i(TAG, "Need to Update App");
            String link = String.format("https://apps.appmaker.example/clients/%s/app-%s-release%d.apk", "ibew668", "ibew668", versionFromServer);
            Toast.makeText(HomeActivity.this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
            openUrlInBrowser(link);  // Launch external
        }
    }

    private void getVersionNumber(String versionfetched) {
        if (versionfetched == "Y") {
            String link = String.format("https://apps.appmaker.example/clients/%s/app-%s-release%d.apk", "ibew668", "ibew668", versionNumberfromDB);
            Toast.makeText(HomeActivity.this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
            openUrlInBrowser(link);  // Launch external
        }
    }

    private void promptAlert(String title) {

        // Not cancellable; OK has a null listener, so pressing it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage(title)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create();
        dialog.show();
    }

    /**
     * Stores the number and then shows the value read back from preferences, so the subtitle
     * matches what was saved.
     */
    private void updateMemberNumber(String memberNumber) {
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.setMemberNumber(memberNumber);
        getSupportActionBar().setSubtitle("Member#: " + appPreferences.getMemberNumber());
    }

    private void sendRegistrationIdToBackend(String regId) {
        Log.i(TAG, "Token: " + regId);
        final AppPreferences appPreferences = new AppPreferences(this);
        // Registration is skipped only when the device is flagged as registered and the stored ID
        // equals the new token; a changed token registers again.
        if (appPreferences.isDeviceRegistered() && appPreferences.getRegId().equals(regId)) {
            Log.i(TAG, "Device already registered");
        } else {
            Log.i(TAG, "Need to register device");

            ApiService apiService = ApiServiceAdapter.getInstanceWithoutClient();
            PackageManager manager = getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(getPackageName(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The backend receives the token, package name, installed version code and stored
            // device ID. Only success saves the token and sets the flag, so a failed call leaves
            // state unchanged and the next launch tries again.
            apiService.registerDevice(regId, getPackageName(), String.valueOf(info.getLongVersionCode()), appPreferences.getDeviceId(), new retrofit.Callback<retrofit.client.Response>() {
                @Override
                public void success(retrofit.client.Response result, retrofit.client.Response response) {
                    appPreferences.setRegId(regId);
                    appPreferences.setDeviceRegistered(true);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Public with a View parameter so it can be bound as a click handler from the layout; it
     * removes the stored login and does not ask for a new one.
     */
    public void onLogout(View view) {
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.removeLoginCredential();
        Toast.makeText(this, "Logged Out.", Toast.LENGTH_LONG).show();
    }

    private void openUrlInBrowser(String url) {

        // CATEGORY_BROWSABLE limits the match to apps that accept links from a browser context,
        // and resolveActivity avoids an ActivityNotFoundException when no app matches.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "No browser app found to open this link.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each of these handlers opens a fixed page in the app's web view with a fixed title, through
     * the base class launchWebViewWithUrl.
     */
    public void onCalendar(View view) {
        String url = "https://www.union-f.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main";
        launchWebViewWithUrl(url, "Calendar", false);
    }

    public void onFacebook(View view) {
        String url = "https://www.facebook.com/exampleunion/";
        launchWebViewWithUrl(url, "Facebook", false);
    }

    public void onTwitter(View view) {
        String url = "https://twitter.com/exampleunion/";
        launchWebViewWithUrl(url, "Twitter", false);
    }

    public void onInstgram(View view) {
        String url = "https://www.instagram.com/exampleunion/";
        launchWebViewWithUrl(url, "Instagram", false);
    }

    // Set client application background image.
    private void loadClientBackground() {
        // Load external client background image
        String imageUrl = "https://apps.appmaker.example/clients/" + "ibew668".toLowerCase() +"/DefaultBG.png";
        // DiskCacheStrategy.DATA keeps the downloaded image bytes on disk so later launches can
        // reuse them, and dontTransform loads the image without Glide's automatic scaling
        // transformations.
        Glide.with(this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontTransform()
                .into(binding.bgImage);
    }

    // Converts dp to pixels.
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 2.75, 250 dp is
        // 687.5, plus 0.5 gives 688 px.
        return (int) (dp * density + 0.5f);
    }

    // Moves the list view down by changing its top margin to 250dp.
    private void moveListViewDown() {
        // The cast requires the list view's parent to supply MarginLayoutParams; setLayoutParams
        // must be called again after the change so the new margin triggers a layout pass.
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) binding.listView.getLayoutParams();
        lp.topMargin = dp(250);
        binding.listView.setLayoutParams(lp);
    }
}
