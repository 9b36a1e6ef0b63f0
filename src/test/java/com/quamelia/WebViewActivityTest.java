/*
 * Robolectric tests of WebViewActivity that build the activity from an intent, then call its
 * WebViewClient and WebChromeClient directly through the WebView shadow. Each test checks what the
 * shadow loaded, which activities were started, and which dialogs and toasts appeared. Every test
 * begins with the home.plist stored by storeHome and opens a page through open. Credentials and
 * the registration id go into AppPreferences, which the activity reads as it starts, so they must
 * be set before open. Tests whose result arrives asynchronously, after a login or a scrape, poll
 * with waitFor.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class WebViewActivityTest extends AppTestBase {

    /**
     * Built on the test application, so values written here are the ones the activity reads; a
     * later test also reads the saved password back from it.
     */
    private final AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void storeHome() {
        // The security-level query goes to https at the login host; a closed port answers it at once.
        store("home.plist", home("loginUrl", "http://127.0.0.1:1/index.cfm?zone=login"));
    }

    /**
     * The scrap extra is added only when asked, so otherwise the activity sees no such extra at
     * all. setup() runs the lifecycle through resume, so any first load has already happened when
     * this returns.
     */
    private WebViewActivity open(String url, boolean isProtected, boolean scrap) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", url).putExtra("title", "Page").putExtra("protected", isProtected);
        if (scrap) {
            intent.putExtra("scrap", true);
        }
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static String loaded(WebViewActivity activity) {
        // The shadow keeps the last URL handed to the WebView; null means nothing was loaded, as
        // on a protected page still waiting for credentials.
        return shadowOf(activity.binding.webview).getLastLoadedUrl();
    }

    private static WebViewClient client(WebViewActivity activity) {
        return shadowOf(activity.binding.webview).getWebViewClient();
    }

    @Test
    public void showsPageWithProgressBar() {
        WebViewActivity activity = open(base + "/news.html", false, false);
        assertEquals(base + "/news.html", loaded(activity));
        assertEquals("Page", activity.getSupportActionBar().getTitle());
        // Calling the callbacks by hand stands in for a real page load: the bar must appear on
        // start and be gone on finish.
        client(activity).onPageStarted(activity.binding.webview, base + "/news.html", null);
        assertEquals(View.VISIBLE, activity.binding.pBar.getVisibility());
        client(activity).onPageFinished(activity.binding.webview, base + "/news.html");
        assertEquals(View.GONE, activity.binding.pBar.getVisibility());
    }

    @Test
    public void linksOpenWhereTheyBelong() {
        installBrowser();
        WebViewActivity activity = open(base + "/news.html", false, false);
        WebView view = activity.binding.webview;
        WebViewClient client = client(activity);

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:office@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5550168"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.zoom.us/j/1"));
        assertEquals("https://example.zoom.us/j/1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "fb://page/668"));
        assertEquals("https://www.facebook.com/page/668", shadowOf(activity).getNextStartedActivity().getDataString());
        // A link on the same site is also overridden, but it is loaded in this WebView rather than
        // started elsewhere.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/safety.html"));
        assertEquals(base + "/safety.html", loaded(activity));
    }

    @Test
    public void documentLinksOpenInViewerWithBackAndPrint() {
        String pdf = base + "/minutes.PDF";
        // The extension check ignores case, so minutes.PDF goes to the Drive viewer with the whole
        // address encoded as its url parameter.
        assertEquals("https://drive.google.com/viewer?url=" + Uri.encode(pdf), loaded(open(pdf, false, false)));

        WebViewActivity activity = open(base + "/news.html", false, false);
        WebView view = activity.binding.webview;
        assertTrue(client(activity).shouldOverrideUrlLoading(view, base + "/bylaws.pdf"));
        assertEquals("https://drive.google.com/viewer?url=" + Uri.encode(base + "/bylaws.pdf"), loaded(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.print).getVisibility());
        // Word and Excel files go to the Docs viewer instead, with embedded=true placed ahead of
        // the encoded url.
        for (String document : new String[]{"/form.docx", "/dues.xls"}) {
            assertTrue(client(activity).shouldOverrideUrlLoading(view, base + document));
            assertEquals("https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(base + document), loaded(activity));
        }
    }

    @Test
    public void membersPageLogsInWithStoredCredentials() {
        preferences.updateUsernamePassword("member", "668pass");
        preferences.setRegId("token");
        // With stored credentials the page loads at once, with applogin, the username, the MD5 of
        // the password and the registration id as deviceID appended.
        WebViewActivity activity = open(base + "/index.cfm?zone=members", true, false);
        assertEquals(base + "/index.cfm?zone=members&action=applogin&username=member&password="
                + StringUtils.getMD5("668pass") + "&deviceID=token", loaded(activity));
    }

    @Test
    public void membersPageAsksUntilCredentialsAreRight() throws Exception {
        WebViewActivity activity = open(base + "/index.cfm?zone=members", true, false);
        assertNull(loaded(activity));
        // The attempts run in order, and each one waits for its own toast. A login that cannot be
        // checked asks to try again, a rejected password says the credentials are wrong, and only
        // the right pair loads the page.
        login("down", "any");
        waitFor(() -> "Could not authenticate. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        login("member", "wrong");
        waitFor(() -> "Wrong Credentials. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        login("member", "668pass");
        waitFor(() -> loaded(activity) != null);
        assertTrue(loaded(activity).startsWith(base + "/index.cfm?zone=members&action=applogin&username=member"));
        // The password is saved only after it has been accepted.
        assertEquals("668pass", preferences.getPassword());
    }

    @Test
    public void secondWrongLoginOpensForgotPasswordAndCancelCloses() throws Exception {
        WebViewActivity activity = open(base + "/index.cfm?zone=members", true, false);
        login("member", "wrong");
        // Waiting for the first toast keeps the two attempts apart, so the second counts as a
        // repeat.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        login("member", "wrong again");
        waitFor(() -> loaded(activity) != null);
        assertEquals(base + "/forgot.cfm", loaded(activity));

        WebViewActivity other = open(base + "/index.cfm?zone=members", true, false);
        // A fresh activity shows the login dialog again. Pressing its negative button, once the
        // looper has run the click, finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(other.isFinishing());
    }

    @Test
    public void emergencyNumberIsScrapedAndReturned() throws Exception {
        preferences.updateUsernamePassword("member", "668pass");
        // With scrap set, the activity reads the number from the page, stores it and finishes with
        // RESULT_OK instead of staying on screen.
        WebViewActivity activity = open(base + "/index.cfm?zone=emergency", true, true);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("555-0168", preferences.getEmergencyContactNumber());
    }

    @Test
    public void fileInputGetsPickedFileOrNone() {
        WebViewActivity activity = open(base + "/news.html", false, false);
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        Uri photo = Uri.parse("content://media/photo/1");
        // The chooser runs twice with the same callback: first answered OK, then cancelled.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            shadowOf(activity.binding.webview).getWebChromeClient()
                    .onShowFileChooser(activity.binding.webview, picked::set, null);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The result is routed to the activity as the answer to the chooser intent it started.
            shadowOf(activity).receiveResult(chooser, resultCode, new Intent().setData(photo));
            if (resultCode == Activity.RESULT_OK) {
                assertEquals(photo, picked.get()[0]);
            }
        }
        // The cancelled round hands the callback null, which replaces the photo from the first
        // round.
        assertNull(picked.get());
    }

    @Test
    public void sslErrorAsksBeforeContinuing() {
        WebViewActivity activity = open(base + "/news.html", false, false);
        AtomicReference<String> choice = new AtomicReference<>();
        // Only proceed is overridden, so the test records whether the dialog's positive button
        // passed the choice on.
        client(activity).onReceivedSslError(activity.binding.webview, new SslErrorHandler() {
            @Override
            public void proceed() {
                choice.set("proceed");
            }
        }, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, base));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The certificate has expired. Do you want to continue anyway?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Button handlers run through the main looper, so it is idled before checking.
        ShadowLooper.idleMainLooper();
        assertEquals("proceed", choice.get());
    }

    @Test
    public void backGoesBackInHistoryElseCloses() {
        WebViewActivity activity = open(base + "/news.html", false, false);
        shadowOf(activity.binding.webview).setCanGoBack(true);
        // While history exists, both the system back and the on-screen back button call goBack
        // instead of finishing, which gives two calls.
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.findViewById(R.id.back).performClick();
        assertEquals(2, shadowOf(activity.binding.webview).getGoBackInvocations());
        shadowOf(activity.binding.webview).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashedRendererIsDroppedAndScreenRecreatedOnce() {
        WebViewActivity activity = open(base + "/news.html", false, false);
        WebView view = activity.binding.webview;
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
        client(activity).onRenderProcessGone(view, detail);
        // The crash is reported twice: the view is detached and destroyed, yet only one toast
        // follows.
        client(activity).onRenderProcessGone(view, detail);
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
        // The recreate and its toast are posted, so they appear only after the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Web content crashed and is reloading.", ShadowToast.getTextOfLatestToast());
    }
}
