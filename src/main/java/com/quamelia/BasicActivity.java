/*
 * Shared base for the list screens. Subclasses say how to show a plist, where their background
 * image is and whether their plist is already stored, and this class does the rest.
 * setupInitialData downloads a plist on a background thread and has FileHandler store it. Back on
 * the UI thread it then calls the subclass's setupData, or shows a toast when nothing is stored at
 * all. handleEvent turns a tapped ScreenElement into the screen its type names. The emergency type
 * returns through onActivityResult, which dials the number kept in AppPreferences.
 */
package com.quamelia;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;

/**
 * Base of the app's screens: fetches and stores their plists and opens what their items name.
 */
public abstract class BasicActivity extends AppCompatActivity {

    /**
     * Request code that ties the emergency page's result to the dial step in onActivityResult;
     * results with any other code are ignored there.
     */
    private static final int REQUEST_EMERGENCY_NUMBER = 1;

    /**
     * Reads the stored plist of this name and shows it; setupInitialData calls it on the UI
     * thread, and only after a successful store.
     */
    protected abstract void setupData(String plistName);

    protected abstract String getBackgroundFileName();

    /**
     * True when a readable copy of this screen's plist is already on disk; it decides whether a
     * failed download is reported to the user.
     */
    protected abstract boolean hasData();

    /**
     * The GET blocks, so it runs on its own thread, and the outcome is posted back with
     * runOnUiThread because setupData touches views.
     */
    protected void setupInitialData(final String plistName, final boolean firstRun) {
        new Thread() {
            @Override
            public void run() {
                String url = NetUtils.getServer() + "/clients/ibew668/" + plistName;
                String data = NetUtils.executeGetRequest(url);
                // A null body skips storePlist entirely, and data that fails to parse is not
                // written, so in both cases stored is false and any earlier file is left as it
                // was.
                final boolean stored = data != null && new FileHandler(BasicActivity.this).storePlist(plistName, data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stored) {
                            // Only the home plist marks setup as done, and only once it is on
                            // disk.
                            if (plistName.equals("home.plist")) {
                                new AppPreferences(BasicActivity.this).setSetupDone(true);
                            }
                            setupData(plistName);
                        } else if (!hasData()) {
                            Toast.makeText(BasicActivity.this, "Could not load data. Please try again later.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Leaves the background unchanged when the subclass names no file (null) or that file is not
     * in the app's files directory.
     */
    protected void setupBackground(View view) {
        String fileName = getBackgroundFileName();
        if (fileName != null) {
            File file = new File(getFilesDir(), fileName);
            if (file.exists()) {
                view.setBackground(Drawable.createFromPath(file.getPath()));
            }
        }
    }

    /**
     * Both values must be non-null and non-empty, so an empty string counts the same as a missing
     * one.
     */
    protected boolean isCredentialAvailable() {
        AppPreferences appPreferences = new AppPreferences(this);
        String username = appPreferences.getUsername();
        String password = appPreferences.getPassword();
        return username != null && !username.isEmpty() && password != null && !password.isEmpty();
    }

    /**
     * Starts WebViewActivity with the extras "url", "title" and "protected"; the emergency branch
     * of handleEvent builds the same three by hand so it can add "scrap" and ask for a result.
     */
    protected void launchWebViewWithUrl(String url, String title, boolean isProtected) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("protected", isProtected);
        startActivity(intent);
    }

    /**
     * Dispatches on the type string. "landing" opens another list with typeExtra as the plist
     * name, "web" and "protected" open typeExtra as a URL, and "emergency" opens it protected with
     * "scrap" set and waits for a result. Any other type, including the "" that FileHandler gives
     * a missing type, does nothing. Example: "Committees|landing|committees.plist" starts
     * LandingActivity with plist "committees.plist".
     */
    protected void handleEvent(ScreenElement screenElement) {
        String type = screenElement.getType();
        if (type.equals("landing")) {
            Intent intent = new Intent(this, LandingActivity.class);
            intent.putExtra("plist", screenElement.getTypeExtra());
            intent.putExtra("title", screenElement.getTitle());
            startActivity(intent);
        } else if (type.equals("web")) {
            launchWebViewWithUrl(screenElement.getTypeExtra(), screenElement.getTitle(), false);
        } else if (type.equals("protected")) {
            launchWebViewWithUrl(screenElement.getTypeExtra(), screenElement.getTitle(), true);
        } else if (type.equals("emergency")) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", screenElement.getTypeExtra());
            intent.putExtra("title", screenElement.getTitle());
            intent.putExtra("protected", true);
            intent.putExtra("scrap", true);
            startActivityForResult(intent, REQUEST_EMERGENCY_NUMBER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the emergency request dials. The number is read from preferences
        // at that moment, not from the returned intent. ACTION_DIAL fills in the dialer without
        // placing the call.
        if (requestCode == REQUEST_EMERGENCY_NUMBER && resultCode == RESULT_OK) {
            String number = new AppPreferences(this).getEmergencyContactNumber();
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        }
    }
}
