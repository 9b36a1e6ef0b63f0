/*
 * Shows a web page or document inside a WebView and routes each navigation either to the WebView,
 * to a document viewer, or to another app. onCreate reads the "title", "url", "protected" and
 * "scrap" extras and rewrites document URLs to viewer URLs. It then either loads the page or
 * starts the members-only login. Login runs on a worker thread in checkForAuthentication and
 * reports back through the handler as message codes; success leads to tryLoadingUrl, which appends
 * credentials to the URL and then loads the page or scrapes a phone number from it. Credentials,
 * SID and the security level are kept in AppPreferences, which these steps share.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.quamelia.databinding.ActivityWebviewBinding;
import com.quamelia.entity.Screen;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * A Basic Activity Containing a WebView.
 */
public class WebViewActivity extends BasicActivity {
    private static final String TAG = "WebViewActivity";

    /**
     * View binding created in onCreate. The handler, the WebView clients and the lifecycle methods
     * all reach the WebView and progress bar through it, so it must be set before any page loads.
     */
    ActivityWebviewBinding binding;
    /**
     * Target page. It starts as the "url" extra, may be rewritten to a viewer URL in onCreate,
     * serves as the base to which tryLoadingUrl and checkForAuthentication append login
     * parameters, and is replaced by the forgot-password URL after repeated failures.
     */
    private String url;
    /**
     * Registration id read from preferences in onCreate.
     */
    private String regID;
    /**
     * Pending callback from the page's file input. Only one is held at a time; it is cleared once
     * a result has been delivered.
     */
    private ValueCallback<Uri[]> mFilePathCallback; // For file upload callback
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::handleFileChooserResult);

    /**
     * Count of wrong-credential responses; authenticationFailed switches to the forgot-password
     * page once it exceeds 1.
     */
    private int nbrAttempts;
    /**
     * True when the extras contain the "scrap" key, whatever its value.
     */
    private boolean shouldScrapForPhone;

    /**
     * Login URL carrying deviceID. tryLoadingUrl sets it just before setRegid runs, which reads it
     * on its background thread.
     */
    public String authenticatedUrlforOneSignal;
    /**
     * Allows only one recreate per activity instance after a renderer crash. A recreated activity
     * is a new instance and starts with false.
     */
    private boolean isRecoveringFromRendererCrash;

    /**
     * Not used here; this activity takes its input from intent extras in onCreate.
     */
    @Override
    protected void setupData(String data) {

    }

    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    /**
     * Receives message codes from worker threads and acts on the UI thread: 1 means success, 2
     * wrong credentials, 3 no response, 100 phone number saved. Every message hides the progress
     * bar first, so any other code, such as 200 from scrapForPhone, only hides it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            binding.pBar.setVisibility(View.GONE);
            if (msg.what == 3) {
                couldNotAuthenticate();
            } else if (msg.what == 2) {
                authenticationFailed();
            } else if (msg.what == 1) {
                authenticationOK();
            } else if (msg.what == 100) {
                phoneNumberScraped();
            }
        }
    };

    /**
     * Fetches member info with the stored username and the MD5 of the stored password. It passes
     * on the response from its last '|' onward, bar included, to onMemberInfoFetched.
     */
    private AsyncTask<Void, Void, String> getMemberInfo = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            AppPreferences preferences = new AppPreferences(getApplicationContext());
            String url = String.format("https://www.union-portal.example/app/user.cfm?action=applogin&username=%s&password=%s",
                    preferences.getUsername(),
                    StringUtils.getMD5(preferences.getPassword()));
            String result = NetUtils.executeGetRequest(url);
            // Keeps the bar, so for a response "a|b|executive board" the result is "|executive
            // board".
            return result.substring(result.lastIndexOf('|'));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onMemberInfoFetched(s);
        }

    };

    /**
     * Answers file inputs in pages by opening a system chooser limited to images.
     */
    private class RegistrationWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // A chooser that is still open is answered with null first, so the earlier page
            // request does not hang.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            Intent[] intentArray = new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            fileChooserLauncher.launch(chooserIntent);
            // Returning true tells the WebView the app owns the request and will call
            // filePathCallback later.
            return true;
        }
    }

    /**
     * Delivers the chooser result to the page. Only the single URI from getDataString is passed
     * on. A cancelled chooser, or one with no data, gives null, which the WebView takes as "no
     * file chosen".
     */
    private void handleFileChooserResult(ActivityResult result) {
        if (mFilePathCallback == null) {
            return;
        }

        Uri[] uris = null;
        Intent data = result.getData();
        if (result.getResultCode() == RESULT_OK && data != null) {
            String dataString = data.getDataString();
            if (dataString != null) {
                uris = new Uri[]{Uri.parse(dataString)};
            }
        }

        mFilePathCallback.onReceiveValue(uris);
        // Cleared so the next onShowFileChooser does not send null to a callback that has already
        // been answered.
        mFilePathCallback = null;
    }

    /**
     * Sends a GET to authenticatedUrlforOneSignal so the server receives the deviceID. The
     * response body is ignored. The task yields the URL on success and null on any exception.
     */
    private AsyncTask<Void, Void, String> setRegid = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {

            OkHttpClient client = new OkHttpClient();
            try {

                Request request = new Request.Builder()
                        .url(authenticatedUrlforOneSignal)
                        .get()
                        .build();


                client.newCall(request).execute();

                if (regID.length() > 0 && !regID.isEmpty()) {

                }

                return authenticatedUrlforOneSignal;
            } catch (Exception e) {
                return null;
            }


        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
        }
    };

    /**
     * Fetches a SID from the URL given as the first argument, stores it in preferences and shows
     * it in the action-bar subtitle.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {

        @Override
        protected String doInBackground(String... sidURL) {

            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(sidURL[0])
                        .build();

                // The whole response body is taken as the SID. Any failure, including a null body,
                // lands in the catch block and yields null.
                String sid = client.newCall(request).execute().body().string();
                appPreferences.setSID(sid);
                return sid;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String sid) {
            super.onPostExecute(sid);
            // onPostExecute runs on the UI thread, so the subtitle can be changed here; a null SID
            // leaves it unchanged.
            if (sid != null) {
                getSupportActionBar().setSubtitle("SID: " + sid);
            }

        }
    };

    /**
     * Reads the extras, positions the back and print buttons, configures the WebView and its
     * clients, and then starts the authenticated or the public load path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        binding = ActivityWebviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Missing extras or keys fall back to empty strings rather than null.
        String title = (extras != null) ? extras.getString("title", "") : "";
        url = (extras != null) ? extras.getString("url", "") : "";

        Button back = findViewById(R.id.back);
        Button print = findViewById(R.id.print);

        // Screen width in pixels; the buttons are placed at a fixed offset from the right edge.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        float y = back.getY();

        back.setX(screenWidth - 190);
        print.setX(screenWidth - 190);
        print.setY(y + 200);

        if ("ibew668".equalsIgnoreCase("ibewlocal531") || "ibew668".equalsIgnoreCase("iueclocal3")) {
            back.setX(10);
            print.setX(10);
        }

        if ("ibew668".equalsIgnoreCase("BMWED")) {
            int newX = screenWidth - 450;
            back.setX(newX);
            print.setX(newX);
            back.setY(90);
            print.setY(290);
        }

        // Both buttons stay hidden until shouldOverrideUrlLoading opens a document viewer.
        back.setVisibility(View.INVISIBLE);
        print.setVisibility(View.INVISIBLE);

        AppPreferences preferences = new AppPreferences(this);
        regID = preferences.getRegId();

        // Without extras the page is treated as public and no scraping takes place.
        boolean needsAuthentication = extras != null && extras.getBoolean("protected");
        shouldScrapForPhone = extras != null && extras.containsKey("scrap");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        binding.webview.getSettings().setJavaScriptEnabled(true);
        binding.webview.getSettings().setDomStorageEnabled(true);
        binding.webview.setWebChromeClient(new RegistrationWebChromeClient());
        binding.webview.getSettings().setBuiltInZoomControls(true);
        binding.webview.getSettings().setDisplayZoomControls(false);
        binding.webview.getSettings().setSupportZoom(true);
        // Back first steps through WebView history and finishes the activity only when no history
        // is left.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack();
                } else {
                    finish();
                }
            }
        });

        binding.webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                binding.pBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                binding.pBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            // Detaches and destroys the crashed WebView, then recreates the activity once.
            // Returning true tells the system the app handled the crash, so the process is not
            // killed.
            @Override
            public boolean onRenderProcessGone(WebView view,
                                               RenderProcessGoneDetail detail) {
                if (view != null) {
                    final ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                    view.destroy();
                }

                if (!isRecoveringFromRendererCrash && !isFinishing()) {
                    isRecoveringFromRendererCrash = true;
                    runOnUiThread(() -> {
                        Toast.makeText(WebViewActivity.this,
                                "Web content crashed and is reloading.",
                                Toast.LENGTH_SHORT).show();
                        // recreate runs a new onCreate, which inflates a fresh binding and WebView
                        // and reloads from the same intent extras.
                        WebViewActivity.this.recreate();
                    });
                }

                return true;
            }

            // Sends the request-based callback to the string overload so both API levels share one
            // routing path.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto")) {
                    startEmail(url);
                    return true;
                }

                if (url.startsWith("tel")) {
                    callPhone(url);
                    return true;
                }

                // Handle PDF URLs specifically
                if (url.toLowerCase().endsWith("pdf")) {
                    try {
                        String modifiedUrl = getEncodedUrl(url);
                        Log.i("info", modifiedUrl);

                        // The buttons appear so the user can leave the viewer or print it.
                        back.setVisibility(View.VISIBLE);
                        print.setVisibility(View.VISIBLE);
                        view.clearCache(true);
                        view.clearHistory();

                        WebSettings settings = view.getSettings();
                        settings.setBuiltInZoomControls(true);
                        settings.setDisplayZoomControls(false);

                        // Load the URL
                        view.loadUrl(modifiedUrl);
                        return true;
                    } catch (Exception e) {
                        Log.e("error", "Error loading PDF", e);
                        // Returning false lets the WebView load the original URL itself.
                        return false;
                    }
                }

                // Check if the URL points to a Word document
                if (url.toLowerCase().endsWith("docx") || url.toLowerCase().endsWith("doc")) {
                    try {
                        String docUrl = "https://docs.google.com/viewer?embedded=true&url="
                                + encodeUrlComponent(url);

                        back.setVisibility(View.VISIBLE);
                        print.setVisibility(View.VISIBLE);
                        view.loadUrl(docUrl);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Handle Excel files
                if (url.toLowerCase().endsWith("xlsx") || url.toLowerCase().endsWith("xls")) {
                    try {
                        // Use Google Docs viewer for Excel files
                        String excelViewerUrl = "https://docs.google.com/viewer?embedded=true&url="
                                + encodeUrlComponent(url);

                        back.setVisibility(View.VISIBLE);
                        print.setVisibility(View.VISIBLE);

                        // Load the Excel file in viewer
                        view.loadUrl(excelViewerUrl);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Matches "zoom" anywhere in the URL. Chrome is tried first, then any app that
                // handles it; if neither can, false lets the WebView load it.
                if (url.toLowerCase().contains("zoom")) {
                    if (startBrowsableIntent(url, "com.android.chrome")) {
                        return true;
                    }

                    return startBrowsableIntent(url, null);
                }

                if ("ibew668".equalsIgnoreCase("local134v24") && url.contains("members.dll")) {
                    // For members.dll pages, wide viewport and overview mode are switched off and
                    // scale and text zoom are fixed at 100 before loading.
                    WebSettings settings = binding.webview.getSettings();
                    settings.setUseWideViewPort(false);
                    settings.setLoadWithOverviewMode(false);
                    settings.setTextZoom(100);
                    binding.webview.setInitialScale(100);
                    view.loadUrl(url);
                    return true;
                }

                // Loaded explicitly and reported as handled, so these links never leave the
                // WebView.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Regular web URL; load it inside the WebView.
                    view.loadUrl(url);
                    return true;
                }

                // Other schemes, such as intent or fb links, go to an external app or a web
                // fallback. If neither works, false lets the WebView try the URL.
                return openExternallyOrFallback(url);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);

                String message = "";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    default:
                        message = "SSL Certificate error.";
                        break;
                }
                message += " Do you want to continue anyway?";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Document URLs are rewritten before login, so the login parameters are later appended to
        // the rewritten URL. The suffix checks here are case-sensitive and cover only the listed
        // spellings; "pDf", for example, is not rewritten.
        if (needsAuthentication) {
            if (url.endsWith("pdf") || url.endsWith("PDF") || url.endsWith("Pdf")) {
                try {
                    url = getEncodedUrl(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing PDF URL", e);
                }
            }

            if (url.endsWith("docx") || url.endsWith("Docx") || url.endsWith("doc")) {
                try {
                    url = "https://docs.google.com/viewer?embedded=true&url=" +
                            encodeUrlComponent(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing document URL", e);
                }
            }

            // With stored credentials the page loads at once without a server check; otherwise the
            // user is prompted and the credentials are checked first.
            if (isCredentialAvailable()) {
                tryLoadingUrl(preferences.getUsername(), preferences.getPassword());
            } else {
                promptForCredentials();
            }
        } else {
            if (url.endsWith("pdf") || url.endsWith("PDF") || url.endsWith("Pdf")) {
                try {
                    url = getEncodedUrl(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing PDF URL", e);
                }

            }

            if (url.endsWith("docx") || url.endsWith("Docx") || url.endsWith("doc")) {
                try {
                    url = "https://docs.google.com/viewer?embedded=true&url=" +
                            encodeUrlComponent(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing document URL", e);
                }
            }

            // A non-http URL that no app can open is still given to the WebView.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                binding.webview.loadUrl(url);
            } else if (!openExternallyOrFallback(url)) {
                binding.webview.loadUrl(url);
            }

            // Enable zoom
            binding.webview.getSettings().setBuiltInZoomControls(true);
        }
    }


    /**
     * Non-cancellable login dialog. OK checks the entered credentials; Cancel finishes the
     * activity.
     */
    private void promptForCredentials() {
        final AppPreferences preferences = new AppPreferences(this);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Members Only Area");

        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.dialog_credentials, null);

        alertDialogBuilder.setView(promptsView);

        final EditText etUsername = promptsView.findViewById(R.id.etUsername);
        final EditText etPassword = promptsView.findViewById(R.id.etPassword);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String regId = preferences.getRegId();
                // The username is URI-encoded and each space in the password becomes "%20", so
                // both can go straight into a query string. For example, "john doe" becomes
                // "john%20doe".
                String username = Uri.encode(etUsername.getText().toString());
                String password = etPassword.getText().toString().replaceAll(" ", "%20");

                checkForAuthentication(username, password, regId);
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // The dialog cannot be dismissed by back or by an outside tap; only the two buttons close
        // it.
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Passes the activity's pause and resume on to the WebView, so page activity such as scripts
     * pauses along with it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (binding != null && binding.webview != null) {
            binding.webview.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (binding != null && binding.webview != null) {
            binding.webview.onResume();
        }
    }

    /**
     * The clients are removed before about:blank is loaded, so no callback reaches the closing
     * activity. destroy comes last, once the WebView is idle, and before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (binding != null && binding.webview != null) {
            binding.webview.stopLoading();
            binding.webview.setWebChromeClient(null);
            binding.webview.setWebViewClient(null);
            binding.webview.loadUrl("about:blank");
            binding.webview.clearHistory();
            binding.webview.removeAllViews();
            binding.webview.destroy();
        }
        super.onDestroy();
    }

    private boolean openExternallyOrFallback(String url) {
        if (startBrowsableIntent(url, null)) {
            return true;
        }

        String fallbackUrl = getBrowserFallbackUrl(url);
        if (!fallbackUrl.equals(url) && startBrowsableIntent(fallbackUrl, null)) {
            return true;
        }

        return false;
    }

    /**
     * Opens the URL with a browsable VIEW intent, optionally tied to one package. It returns
     * false, without starting anything, when no activity resolves or when building or starting the
     * intent throws.
     */
    private boolean startBrowsableIntent(String url, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (packageName != null && !packageName.isEmpty()) {
                intent.setPackage(packageName);
            }

            if (intent.resolveActivity(getPackageManager()) == null) {
                return false;
            }

            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String getBrowserFallbackUrl(String url) {
        if (url == null) {
            return "";
        }

        if (url.startsWith("fb://profile/")) {
            String profileIdentifier = url.substring("fb://profile/".length());
            int queryStart = profileIdentifier.indexOf('?');
            if (queryStart >= 0) {
                profileIdentifier = profileIdentifier.substring(0, queryStart);
            }
            return "https://www.facebook.com/profile.php?id=" + profileIdentifier;
        }

        if (url.startsWith("fb://")) {
            return "https://www.facebook.com/" + url.substring("fb://".length());
        }

        return url;
    }

    private void tryLoadingUrl(String username, String password) {
        AppPreferences preferences = new AppPreferences(this);
        String modUrl;
        if ("ibew668".equalsIgnoreCase("PIIERS")) {
            String client = getIntent().getExtras().getString("title").equals("WSCFF Users") ?
                    "wscff" : "other";
            modUrl = url + "?action=applogin&username=" + username.trim() +
                    "&password=" + password.trim() + "&client=" + client.trim();
        } else if ("ibew668".equalsIgnoreCase("ibew8")) {
            modUrl = url + "&action=applogin&username=" + username.trim() +
                    "&password=" + password.trim();
        } else if ("ibew668".equalsIgnoreCase("ibew465")) {
            modUrl = url + "&action=applogin&username=" + username.trim() +
                    "&password=" + password.trim();

        } else if ("ibew668".equalsIgnoreCase("ibewlocal531")) {
            if (url.contains("SID=")) {
                modUrl = url + preferences.getSID();
            } else {
                modUrl = url + "&action=applogin&username=" + username.trim() +
                        "&password=" + password.trim();
            }

        } else {
            String enpassword = StringUtils.getMD5(password);
            String deviceID = preferences.getRegId();
            modUrl = url + "&action=applogin&username=" + username.trim() +
                    "&password=" + enpassword.trim() +
                    "&deviceID=" + deviceID;
        }
        /*
         * Scrape the emergency contact number from the page instead of showing it.
         */
        if (shouldScrapForPhone) {
            // In scrape mode the page is fetched in the background and never shown; the activity
            // finishes once the number is saved.
            scrapForPhone(modUrl);
        } else {
            // sending regId for push
            if (modUrl.contains("deviceID")) {
                authenticatedUrlforOneSignal = modUrl;
                // An AsyncTask instance can be executed only once, so this field can send the
                // deviceID only once per activity instance.
                setRegid.execute((Void) null);
            }

            binding.webview.loadUrl(modUrl);
        }
    }

    /**
     * Checks credentials on a new thread and posts the outcome to handler: 3 when the login
     * request returns null, 2 when the response holds both "errortext" and the
     * incorrect-credentials marker, and 1 otherwise, after the credentials and security level are
     * saved.
     */
    private void checkForAuthentication(final String username, final String password,
                                        final String deviceID) {
        binding.pBar.setVisibility(View.VISIBLE);
        final AppPreferences preferences = new AppPreferences(this);
        new Thread() {
            @Override
            public void run() {
                super.run();
                String modUrl;
                String client = "";
                String enpassword = "";
                if ("ibew668".equalsIgnoreCase("PIIERS")) {
                    client = getIntent().getExtras().getString("title").equals("WSCFF Users") ? "wscff" : "other";
                    modUrl = url + "?action=applogin&username=" + username.trim() +
                            "&password=" + password.trim() + "&client=" + client.trim();
                } else if ("ibew668".equalsIgnoreCase("ibew8")) {
                    enpassword = password;
                    modUrl = url + "&action=applogin&username=" + username.trim() +
                            "&password=" + enpassword.trim() + "&deviceID=" + deviceID;
                } else if ("ibew668".equalsIgnoreCase("ibew465")) {
                    enpassword = password;
                    modUrl = url + "&action=applogin&username=" + username.trim() +
                            "&password=" + enpassword.trim() + "&deviceID=" + deviceID;
                } else if ("ibew668".equalsIgnoreCase("ibewlocal531")) {
                    modUrl = url + "&action=applogin&username=" + username.trim() +
                            "&password=" + password.trim() + "&deviceID=" + deviceID;
                    String sidurl = "https://www.sid-portal.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() +
                            "&password=" + password.trim();

                    SIDFetch.execute(sidurl);

                    if (url.contains("SID=")) {
                        modUrl = url + preferences.getSID();
                    }

                } else {
                    enpassword = StringUtils.getMD5(password);
                    modUrl = url + "&action=applogin&username=" + username.trim() +
                            "&password=" + enpassword.trim() + "&deviceID=" + deviceID;
                }

                String result = NetUtils.executeGetRequest(modUrl);
                // A marker from Screen takes precedence; when it is empty, a default is chosen by
                // label.
                String incorrectText = Screen.getIncorrectText();
                if (incorrectText.length() < 1) {

                    if ("ibew668".equalsIgnoreCase("dcsea") || "ibew668".equalsIgnoreCase("tcslea")) {
                        incorrectText = "Incorrect";
                    } else {
                        incorrectText = "<b>Incorrect";
                    }
                }

                if (result != null) {

                    if (result.contains("errortext") && result.contains(incorrectText)) {
                        handler.sendEmptyMessage(2);
                        return;
                    }

                    AppPreferences preferences = new AppPreferences(getApplicationContext());
                    // Saves the values exactly as passed in, that is, the URI-encoded username and
                    // the "%20"-substituted password from the prompt; tryLoadingUrl later reads
                    // them back.
                    preferences.updateUsernamePassword(username, password);

                    String url = Screen.getLoginUrl();
                    if (!"ibew668".equalsIgnoreCase("PIIERS")) {
                        int index = url.indexOf("/index.cfm?");
                        url = url.substring(0, index);
                    }
                    // Only when "https" is absent, every "http" in the string is replaced.
                    url = url.contains("https") ? url : url.replace("http", "https");
                    String urlString = url + "/app/user.cfm?action=applogin" +
                            "&username=" + username.trim() + "&password=" +
                            enpassword.trim();

                    result = NetUtils.executeGetRequest(urlString);
                    if (result != null) {
                        // A response containing "|3.0" stores the "admin" level and any other
                        // response stores "member". A null response leaves the stored level as it
                        // was, and success is still reported.
                        if (result.contains("|3.0")) {
                            preferences.updateSecurityLevel("admin");
                        } else {
                            preferences.updateSecurityLevel("member");
                        }
                    }

                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Runs on the UI thread through the handler and loads the page with the credentials that
     * checkForAuthentication just saved.
     */
    private void authenticationOK() {
        AppPreferences preferences = new AppPreferences(this);
        tryLoadingUrl(preferences.getUsername(), preferences.getPassword());
    }

    /**
     * The first wrong attempt prompts again. The second and any later one replaces url with the
     * forgot-password page and loads it.
     */
    private void authenticationFailed() {
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        nbrAttempts++;
        if (nbrAttempts > 1) {
            url = Screen.getForgotPasswordUrl();
            binding.webview.loadUrl(url);
        } else {
            promptForCredentials();
        }
    }

    private void couldNotAuthenticate() {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * ACTION_SENDTO with the mailto URI. When no app handles it, startActivity throws and a toast
     * is shown instead.
     */
    private void startEmail(String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer and needs no call permission. A missing dialer is
     * reported with a toast.
     */
    private void callPhone(String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no dialer application found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same behaviour as the dispatcher callback registered in onCreate: WebView history first,
     * then the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Downloads the page with Jsoup, takes the inner HTML of the first h1, drops its first four
     * characters and saves the rest as the emergency contact number. For example, "abcd5551234" is
     * saved as "5551234". Any failure, such as a missing h1 or a network error, sends 200, which
     * only hides the progress bar.
     */
    private void scrapForPhone(final String url) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    Document document = Jsoup.connect(url).get();
                    Elements elements = document.select("h1");
                    String innerHTML = elements.get(0).html();
                    AppPreferences preferences = new AppPreferences(WebViewActivity.this);
                    preferences.setEmergencyContactNumber(innerHTML.substring(4));
                    handler.sendEmptyMessage(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(200);
                }
            }
        }.start();
    }

    /**
     * The number itself travels through preferences; the caller receives only RESULT_OK.
     */
    private void phoneNumberScraped() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Steps back in WebView history and clears the cache, or finishes the activity when no history
     * is left.
     */
    public void onBack(View v) {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
            binding.webview.clearCache(true);
        } else {
            finish();
        }
    }

    /**
     * Prints whatever the WebView currently shows, with the job named after the project_id string
     * and default print attributes.
     */
    public void onPrint(View v) {
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter = binding.webview.createPrintDocumentAdapter();

        String jobName = getString(R.string.project_id) + " Document";

        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    /**
     * Expects the '|'-prefixed text from getMemberInfo, where "executive" can appear at index 1 or
     * later, so "|executive" passes with index 1. Otherwise a toast is shown and the member main
     * page is loaded instead of url.
     */
    private void onMemberInfoFetched(String memberInfo) {
        if (memberInfo.toLowerCase().indexOf("executive") > 0) {
            binding.webview.loadUrl(url);
        } else {
            Toast.makeText(this, "Sorry, Only Members of the Executive Board can access the Google Drive.", Toast.LENGTH_LONG).show();

            AppPreferences preferences = new AppPreferences(getApplicationContext());
            String url = String.format("https://www.union-portal.example/index_app.cfm/zone=/quamelia/member_main.cfm?action=applogin" +
                            "&username=%s&password=%s",
                    preferences.getUsername(),
                    StringUtils.getMD5(preferences.getPassword()));
            binding.webview.loadUrl(url);
        }
    }

    private String getEncodedUrl(String url) {
        return "https://drive.google.com/viewer?url=" +
                encodeUrlComponent(url);
    }

    /**
     * UTF-8 is always supported, so the catch exists only for the checked exception; it would
     * return the value unencoded.
     */
    private String encodeUrlComponent(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to encode URL component", e);
            return value;
        }
    }
}
