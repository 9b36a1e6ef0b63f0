/*
 * The host's part of a start, not a test: Robolectric stands in for the device. It launches
 * HomeActivity against the backend that -Dquamelia.server names and prints what the home screen
 * shows. Run through stubs/start.sh, which starts the stand-in backend first.
 */
package com.quamelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;

import com.quamelia.entity.ScreenElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int i = 0; i < 100 && home.binding.listView.getAdapter() == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + home.getTitle() + " ===");
        ListAdapter adapter = home.binding.listView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ScreenElement element = (ScreenElement) adapter.getItem(i);
            System.out.println("  " + element.getTitle() + "  [" + element.getType() + "]");
        }
        System.out.println(home.binding.txtVersion.getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
