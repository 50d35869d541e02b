/*
 * Checks the start screen under Robolectric: the layout of its four buttons, and the ad,
 * permission request and screen-view report that opening it produces. It also covers the
 * no-network dialog, which screen each button opens and how many interstitials follow, the about
 * dialog and the back-key exit dialog. Ads and analytics are seen only through ShadowLog, so these
 * tests depend on the exact log texts under the "Ads" and "GAv4" tags. Each started intent is read
 * with getNextStartedActivity, which takes it off the shadow's queue, so the next read returns the
 * next click's intent.
 */
package com.talvenex.freshmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    /**
     * Package-level and static so the search-screen tests can count with it too. The count covers
     * every matching log line since the test began, so it includes the interstitial that opening
     * the start screen shows.
     */
    static int shownInterstitials() {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            shown += item.msg.equals("interstitial shown") ? 1 : 0;
        }
        return shown;
    }

    /**
     * Needs both parts in one line. The comma after the name stops a screen from matching a longer
     * name that starts with it: "cd=Giris Ekran," does not match a hit for "Giris Ekran 2".
     */
    static boolean reported(String screen) {
        // The tracker config holds no tracking id, so the library logs each screen-view hit it drops.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.contains("cd=" + screen + ",") && item.msg.contains("t=screenview")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensWithGridAdsPermissionsAndScreenView() {
        // As on a device where the app may not write system settings.
        Context app = RuntimeEnvironment.getApplication();
        // The mode is set for this app's own uid and package, so only this app's check sees
        // MODE_DEFAULT.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // setupActivity runs the activity up to visible, so the checks below read the positions
        // its layout gave the buttons.
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        List<Rect> cells = new ArrayList<Rect>();
        // The ids are in the grid's reading order: cells 0 and 1 make the top row, and cell 2 is
        // under cell 0. The asserts below rely on this order.
        for (int id : new int[] {R.id.btnlogin, R.id.btnstorage, R.id.btn_listen, R.id.btninfo}) {
            View button = activity.findViewById(id);
            Rect cell = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
            // An empty rect means the button got no size. Each new cell is also checked against
            // every earlier one for overlap.
            assertFalse(cell.isEmpty());
            for (Rect other : cells) {
                assertFalse(Rect.intersects(cell, other));
            }
            cells.add(cell);
        }
        // Four buttons make a 2 x 2 grid.
        assertEquals(cells.get(0).top, cells.get(1).top);
        assertEquals(cells.get(0).left, cells.get(2).left);
        // Cell 2 starting at or below cell 0's bottom keeps the two rows apart.
        assertTrue(cells.get(2).top >= cells.get(0).bottom);
        // Set off in its parent with cells as large as the buttons, the board keeps its grid inside itself.
        View last = activity.findViewById(R.id.btninfo);
        // Worked case: with a 100x60 button the board is measured at exactly 200x120 and laid out
        // at (30,40)-(230,160). The last button must then sit at (100,60)-(200,120), because child
        // positions are relative to the parent and ignore the 30,40 offset.
        int width = 2 * last.getWidth();
        int height = 2 * last.getHeight();
        ((View) last.getParent()).measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        ((View) last.getParent()).layout(30, 40, 30 + width, 40 + height);
        assertEquals(new Rect(width / 2, height / 2, width, height),
                new Rect(last.getLeft(), last.getTop(), last.getRight(), last.getBottom()));
        // The banner's line must come first under "Ads", before the interstitial logs.
        assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.equals("banner loaded"));
        // One interstitial is shown just from opening the screen, with no click.
        assertEquals(1, shownInterstitials());
        // The storage write permission must lead the last permission request the screen made.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(reported("Giris Ekran"));
        // With the default network present, no dialog (such as the no-internet one) may appear.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    /**
     * The active network is cleared before setup because the screen checks for it while it is
     * being set up. The returned dialog lets the caller press either of its buttons.
     */
    private static AlertDialog openWithoutNetwork(ActivityController<FirstActivity> controller) {
        shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        controller.setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.nointernet), shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void withoutNetworkTheDialogExitsOrIsDismissed() {
        // Each case needs its own controller, because the first activity is left finishing.
        ActivityController<FirstActivity> exiting = Robolectric.buildActivity(FirstActivity.class);
        openWithoutNetwork(exiting).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog passes button clicks through a handler message, so the main looper is idled
        // before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exiting.get().isFinishing());

        ActivityController<FirstActivity> staying = Robolectric.buildActivity(FirstActivity.class);
        AlertDialog dialog = openWithoutNetwork(staying);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(staying.get().isFinishing());
    }

    /**
     * The return value is the running total from shownInterstitials, not just this call's share,
     * so counts carry over from earlier calls in the same test.
     */
    private static int clickAndCount(FirstActivity activity, int buttonId, int clicks, Class<?> opened) {
        Button button = activity.findViewById(buttonId);
        for (int i = 0; i < clicks; i++) {
            button.performClick();
            assertEquals(opened.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        return shownInterstitials();
    }

    @Test
    public void searchCountsAndShowsAnAdOnEverySeventh() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        // Worked count: one ad from opening plus none in six search clicks gives 1, and the
        // seventh click makes 2. The counter saved under "adcountssearchgir" then holds 7.
        assertEquals(1, clickAndCount(activity, R.id.btnlogin, 6, MainActivity.class));
        assertEquals(2, clickAndCount(activity, R.id.btnlogin, 1, MainActivity.class));
        assertEquals(7, activity.getSharedPreferences("freshmusic", Context.MODE_PRIVATE).getInt("adcountssearchgir", 0));
    }

    @Test
    public void storageOpensTheSongList() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        // Four storage clicks add no interstitial to the one from opening.
        assertEquals(1, clickAndCount(activity, R.id.btnstorage, 4, ListMusicActivity.class));
    }

    @Test
    public void listenCountsAndShowsAnAdOnEveryFourth() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        // Three listen clicks leave the total at 1 and the fourth brings 2. The counter saved
        // under "adcountsplay" then reads 4.
        assertEquals(1, clickAndCount(activity, R.id.btn_listen, 3, MusicPlayerActivity.class));
        assertEquals(2, clickAndCount(activity, R.id.btn_listen, 1, MusicPlayerActivity.class));
        assertEquals(4, activity.getSharedPreferences("freshmusic", Context.MODE_PRIVATE).getInt("adcountsplay", 0));
    }

    @Test
    public void infoShowsTheAboutDialog() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        activity.findViewById(R.id.btninfo).performClick();
        // The version text is appended directly to about_msg, with no separator added.
        assertEquals(activity.getString(R.string.about_msg) + "Fresh Music  v1.2",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * A full press takes a down then an up event; idling runs whatever the key handling posted.
     */
    private static void pressBack(FirstActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAsksBeforeEndingTheProcess() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        // The first press only opens the dialog and does not finish the activity. Its negative
        // button keeps the process alive and shows a toast. The second press's positive button
        // kills the process, which ShadowProcess records instead of ending the JVM.
        pressBack(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Remain Fresh Music", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        pressBack(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
