/*
 * Tests HomeActivity and LandingActivity end to end under Robolectric, against the backend set up
 * in AppTestBase. Tests either launch fresh, so home.plist has to be downloaded, or use
 * launchStored, which seeds a stored home.plist and marks setup done as an earlier run would. They
 * cover downloading and refreshing plists, tapping each element type, the menu, push messages in
 * dialogs, the home-page login, device registration, the update check, permissions and the row of
 * buttons. Background results are awaited with waitFor; synchronous paths are checked right after
 * setup.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quamelia.storage.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class HomeActivityTest extends AppTestBase {

    /**
     * Opens the same preference file the app uses, so tests can seed it and read it back.
     */
    private final AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());

    private HomeActivity launch() {
        // setup runs the activity through create, start and resume, so whatever those start
        // synchronously has already happened when it returns.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private HomeActivity launchStored(String homePlist) {
        store("home.plist", homePlist);
        // Matches what setupInitialData records after a successful home download.
        preferences.setSetupDone(true);
        return launch();
    }

    private static int count(HomeActivity activity) {
        ListView listView = activity.binding.listView;
        // A list with no adapter yet counts as zero items, so a wait on the count can begin before
        // the list is filled.
        return listView.getAdapter() == null ? 0 : listView.getAdapter().getCount();
    }

    private static Intent next(Activity activity) {
        // Takes the next intent from the queue of started activities; each call returns a later
        // one, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchDownloadsStoresAndListsHome() throws Exception {
        pages.put("/clients/ibew668/home.plist", home());
        HomeActivity activity = launch();
        waitFor(() -> count(activity) == 4);
        assertTrue(preferences.isSetupDone());
        assertEquals("Version: 1", activity.binding.txtVersion.getText().toString());
        assertTrue(new File(activity.getFilesDir(), "home.plist").exists());
    }

    @Test
    public void firstLaunchWithoutBackendSaysSo() throws Exception {
        launch();
        waitFor(() -> "Could not load data. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preferences.isSetupDone());
    }

    @Test
    public void laterLaunchShowsStoredListAndRefreshesIt() throws Exception {
        HomeActivity offline = launchStored(plist(Collections.emptyMap(), "Old|web|" + base + "/old.html"));
        // Waits until the refresh request has reached the server before checking that the old list
        // is still shown.
        waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("/clients/ibew668/home.plist")));
        assertEquals(1, count(offline));
        assertNull(ShadowToast.getLatestToast());
        pages.put("/clients/ibew668/home.plist", home());
        HomeActivity activity = launch();
        waitFor(() -> count(activity) == 4);
    }

    @Test
    public void plistWithMissingKeysStillLists() throws Exception {
        HomeActivity activity = launchStored(plist(Collections.emptyMap(), "Untyped", "Bare|web"));
        assertEquals(2, count(activity));
        assertEquals("", activity.binding.txtVersion.getText().toString());
        assertEquals("0", preferences.getAppVersion());
        activity.binding.listView.performItemClick(null, 1, 1);
        assertEquals("", next(activity).getStringExtra("url"));
    }

    @Test
    public void cachesLandingPagesRecursively() throws Exception {
        store("committees.plist", plist(Collections.emptyMap(), "Safety|landing|safety.plist"));
        pages.put("/clients/ibew668/safety.plist", plist(Collections.emptyMap(), "Rules|web|" + base + "/rules.html"));
        HomeActivity activity = launchStored(home());
        waitFor(() -> new File(activity.getFilesDir(), "safety.plist").exists());
    }

    @Test
    public void tappingItemsOpensWhatTheyName() {
        HomeActivity activity = launchStored(home());
        ListView listView = activity.binding.listView;

        listView.performItemClick(null, 0, 0);
        Intent web = next(activity);
        assertEquals(base + "/news.html", web.getStringExtra("url"));
        // The getter's default is true, so this assertion passes only when the extra is present
        // and false.
        assertFalse(web.getBooleanExtra("protected", true));

        listView.performItemClick(null, 1, 1);
        Intent landing = next(activity);
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("committees.plist", landing.getStringExtra("plist"));

        listView.performItemClick(null, 2, 2);
        assertTrue(next(activity).getBooleanExtra("protected", false));

        listView.performItemClick(null, 3, 3);
        // The emergency page is started for a result, so it is taken from the for-result queue.
        Intent emergency = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(emergency.getBooleanExtra("scrap", false));
        // Set before the result arrives, because onActivityResult reads the number at that moment.
        preferences.setEmergencyContactNumber("555-0168");
        shadowOf(activity).receiveResult(emergency, Activity.RESULT_OK, null);
        Intent dial = next(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0168", dial.getDataString());
    }

    @Test
    public void landingPageListsItsPlistAndFetchesItWhenMissing() throws Exception {
        pages.put("/clients/ibew668/committees.plist", plist(Collections.emptyMap(), "Safety|web|" + base + "/safety.html"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class).putExtra("plist", "committees.plist");
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        waitFor(() -> landingList(landing).getAdapter() != null);
        landingList(landing).performItemClick(null, 0, 0);
        assertEquals(base + "/safety.html", next(landing).getStringExtra("url"));
    }

    private static ListView landingList(Activity activity) {
        // LandingActivity sets a bare ListView as its content, so that view is the first child of
        // the content frame.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void infoMenuOpensInfoPage() {
        HomeActivity activity = launchStored(home());
        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertEquals("Info", next(activity).getStringExtra("title"));
    }

    @Test
    public void pushMessageShowsInDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("title", "Meeting tonight");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        assertEquals("Meeting tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        controller.newIntent(new Intent().putExtra("title", "Strike vote"));
        assertEquals("Strike vote", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void homePageLoginAsksUntilCredentialsAreRight() throws Exception {
        launchStored(home("loginPage", "login=homepage"));
        login("member", "wrong");
        waitFor(() -> "Wrong Credentials. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        login("down", "any");
        waitFor(() -> "Could not authenticate. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(preferences.getUsername());
        login("member", "668pass");
        waitFor(() -> "member".equals(preferences.getUsername()));
        assertEquals("668pass", preferences.getPassword());
    }

    @Test
    public void homePageLoginCancelClosesApp() {
        HomeActivity activity = launchStored(home("loginPage", "login=homepage"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registersDeviceOnce() throws Exception {
        launchStored(home());
        waitFor(preferences::isDeviceRegistered);
        String registration = requests.stream().filter(r -> r.startsWith("/registerDevice")).findFirst().get();
        assertTrue(registration.contains("regId=" + preferences.getRegId()));
        assertTrue(registration.contains("packageName=com.quamelia"));
        assertTrue(registration.contains("version=1"));
        assertTrue(registration.contains("deviceId=" + preferences.getDeviceId()));
        launch();
        Thread.sleep(300);
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/registerDevice")).count());
    }

    @Test
    public void updateCheckOpensNewerApkOnly() {
        launchStored(home());
        assertNull(ShadowToast.getLatestToast());

        launchStored(home("appVersion", "2"));
        assertEquals("No browser app found to open this link.", ShadowToast.getTextOfLatestToast());

        installBrowser();
        HomeActivity activity = launchStored(home("appVersion", "2"));
        Intent browse = next(activity);
        // Skips earlier started intents until it reaches the first VIEW intent.
        while (!Intent.ACTION_VIEW.equals(browse.getAction())) {
            browse = next(activity);
        }
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString().endsWith("/clients/ibew668/app-ibew668-release2.apk"));
    }

    @Test
    public void asksForNotificationPermission() {
        // Expects POST_NOTIFICATIONS among the permissions last requested during launch.
        HomeActivity activity = launchStored(home());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void buttonsOpenPagesAndLogoutForgetsCredentials() {
        HomeActivity activity = launchStored(home());
        ViewGroup buttons = activity.findViewById(R.id.buttons);
        String[] titles = {"Calendar", "Facebook", "Twitter", "Instagram"};
        for (int i = 0; i < titles.length; i++) {
            buttons.getChildAt(i).performClick();
            assertEquals(titles[i], next(activity).getStringExtra("title"));
        }
        preferences.updateUsernamePassword("member", "668pass");
        buttons.getChildAt(4).performClick();
        assertNull(preferences.getUsername());
        assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
    }
}
