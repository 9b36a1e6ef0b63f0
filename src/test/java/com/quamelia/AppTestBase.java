/*
 * Base for Robolectric tests that run the app against a MockWebServer. Before each test it starts
 * the server, points the app at it through the "quamelia.server" property, and clears Screen's
 * static values. After each test it clears the property and stops the server. The dispatcher
 * answers login checks itself, serves whatever is put in pages by path, and records every request
 * so tests can assert on them. Helpers build plists, seed stored files, answer the login dialog,
 * wait on the main looper and register a browser.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import com.quamelia.entity.Screen;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs the app against a local backend: plists and pages by path, and the members' login check
 * (member / 668pass; user "down" gets no answer).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final MockWebServer server = new MockWebServer();
    /**
     * Maps a path to a response body. Tests fill it before launching, and any other path gets a
     * 404, which NetUtils turns into null.
     */
    protected final Map<String, String> pages = new HashMap<>();
    /**
     * Synchronized because the dispatcher adds entries from the server's threads while tests read
     * from theirs. Each entry is the path, a space, then the body.
     */
    protected final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Server root without a trailing slash, so base + "/news.html" has exactly one slash between
     * the two parts.
     */
    protected String base;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                // Recorded before answering, so failed and 404 requests are listed too; the form
                // body is how tests check the registration fields.
                requests.add(url.encodedPath() + " " + request.getBody().readUtf8());
                // Login is matched by the query, not the path, so any path with action=applogin
                // lands here.
                if ("applogin".equals(url.queryParameter("action"))) {
                    if ("down".equals(url.queryParameter("username"))) {
                        // A 500 for user "down" lets tests tell a failed check apart from wrong
                        // credentials.
                        return new MockResponse().setResponseCode(500);
                    }
                    // The password is compared with the lowercase MD5 hex of 668pass. The right
                    // pair gets a page with a phone number; anything else gets errortext markup.
                    boolean member = "member".equals(url.queryParameter("username"))
                            && StringUtils.getMD5("668pass").equals(url.queryParameter("password"));
                    return new MockResponse().setBody(member ? "<h1>Tel 555-0168</h1>"
                            : "<p class=\"errortext\"><b>Incorrect</b> login</p>");
                }
                String body = pages.get(url.encodedPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // server.url("/") ends in "/", which is stripped here.
        base = server.url("/").toString().replaceAll("/$", "");
        // Set before any activity starts; NetUtils reads the property on every request.
        System.setProperty("quamelia.server", base);
        // Registration always gets a 200, so the device can register in any test.
        pages.put("/registerDevice", "registered");
        // Static values persist between tests in the same JVM, so they are cleared here.
        Screen.setHomeValues(null, null, null, null, null);
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so that later code falls back to the default server.
        System.clearProperty("quamelia.server");
        server.shutdown();
    }

    /** A plist: root entries, then elements as "title|type|typeExtra". */
    protected static String plist(Map<String, String> entries, String... elements) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>");
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            xml.append("<key>").append(entry.getKey()).append("</key><string>").append(entry.getValue()).append("</string>");
        }
        xml.append("<key>elements</key><array>");
        for (String element : elements) {
            String[] parts = element.split("\\|");
            xml.append("<dict>");
            for (int i = 0; i < parts.length; i++) {
                xml.append("<key>").append(new String[]{"title", "type", "typeExtra"}[i]).append("</key><string>")
                        .append(parts[i]).append("</string>");
            }
            xml.append("</dict>");
        }
        return xml.append("</array></dict></plist>").toString();
    }

    /** The home plist of a private app at version 1, with one element of each type; keys and values override. */
    protected String home(String... overrides) {
        // A LinkedHashMap keeps insertion order, so an override replaces a default in place and
        // the XML order stays fixed.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("appType", "private");
        entries.put("appVersion", "1");
        entries.put("loginUrl", base + "/index.cfm?zone=login");
        entries.put("forgotPasswordUrl", base + "/forgot.cfm");
        // Overrides come as key-value pairs. home("appVersion", "2") replaces version 1, and
        // home("loginPage", "login=homepage") adds a key.
        for (int i = 0; i < overrides.length; i += 2) {
            entries.put(overrides[i], overrides[i + 1]);
        }
        // Four elements, one for each type that handleEvent handles, in the order the tap test
        // relies on: web, landing, protected, emergency.
        return plist(entries, "News|web|" + base + "/news.html", "Committees|landing|committees.plist",
                "Members|protected|" + base + "/index.cfm?zone=members",
                "Emergency|emergency|" + base + "/index.cfm?zone=emergency");
    }

    /** Stores a plist as an earlier launch would have, and reads it as the app does. */
    protected void store(String plistName, String data) {
        // Reading right after storing triggers getScreen's side effects, so Screen's home values
        // and the stored app version are set as they are after a real launch.
        FileHandler fileHandler = new FileHandler(RuntimeEnvironment.getApplication());
        fileHandler.storePlist(plistName, data);
        fileHandler.getScreen(plistName);
    }

    /** Answers the "Members Only Area" dialog with these credentials. */
    protected static void login(String username, String password) {
        // Takes the latest dialog shown, so call it only after the app has put up the login
        // dialog; the title check fails otherwise.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Members Only Area", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        // The positive button submits; the result arrives asynchronously, so tests follow this
        // with waitFor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Lets the main looper run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of draining the main looper and sleeping 50 ms, about five seconds,
        // which gives background threads time to post back.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last drain runs work posted just before the final check; the assertion then fails if
        // the condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Installs a browser for http and https links. */
    protected static void installBrowser() {
        // A made-up component gets a VIEW filter for http and https, so resolving a web link finds
        // an activity.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}
