/*
 * Tests the search screen against a local song site reached through the JVM's HTTP proxy
 * properties. It covers listing results, handing a result's URL to a player, and downloading into
 * MusicAPP with a notification and an interstitial on every third download. It also covers turning
 * down a title that would lead out of that folder, and the options menu. The screen is opened in
 * @Before, but each test must call useSite itself, because stopSite calls stop on the site without
 * a null check. Downloads run inline through an overridden AsyncTask executor, and the main looper
 * is idled to deliver their results and dialog clicks.
 */
package com.talvenex.freshmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executor;

import songsite.SongSite;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SongSite site;
    private MainActivity activity;

    /** Starts the stand-in site on the catalog folder and points the JVM's proxy at it. */
    private void useSite(File catalog) throws Exception {
        site = new SongSite(catalog, 0);
        // HttpURLConnection honours these properties for plain HTTP, so the app's requests reach
        // the local site whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.port()));
    }

    @Before
    public void openSearchScreen() throws Exception {
        // Roots are cleared before the activity exists, so FileProvider rebuilds them for this
        // test's storage folder.
        HostShadows.clearFileProviderRoots();
        // External storage is marked as mounted so the screen treats it as writable and saves
        // downloads there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.setupActivity(MainActivity.class);
        // Downloads run on the calling thread; onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void stopSite() {
        // Clearing the properties keeps later tests in the same JVM from routing HTTP to a stopped
        // site.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        site.stop();
    }

    /**
     * Depth-first, returning the first view of the type or null. It starts from the decor view, so
     * it reaches the action bar's SearchView as well as the content.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Submits the query in the action bar's SearchView and returns the laid-out result list. */
    private ListView search(String query) {
        // setQuery with submit true fires the submit listener as the keyboard's search key would.
        // Idling then runs the posted onPostExecute that fills the list.
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsTheMatchingSongs() throws Exception {
        useSite(new File("stubs/songsite"));
        ListView list = search("ayla");
        // "ayla" matches two songs. The second row shows the title, author and duration from the
        // catalog, and a query with no match leaves an empty list.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals("River Song", text(row, R.id.songtext));
        assertEquals("Ayla Demir", text(row, R.id.authortext));
        assertEquals("0:02", text(row, R.id.musictime));
        assertEquals(0, search("no such song").getAdapter().getCount());
    }

    @Test
    public void playHandsTheUrlToAPlayerAndSwitchesTheIcon() throws Exception {
        useSite(new File("stubs/songsite"));
        View play = search("night").getChildAt(0).findViewById(R.id.playstop);
        play.performClick();
        // The player gets the remote download URL typed as audio/mp3, not a local file.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mp3", intent.getType());
        assertEquals(Uri.parse(activity.downloadUrls.get(0)), intent.getData());
        assertTrue(activity.downloadUrls.get(0).endsWith("/download/night-drive.mp3"));
        assertEquals(R.drawable.stop, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.play, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void downloadSavesTheSongNotifiesAndShowsAnAdEveryThird() throws Exception {
        useSite(new File("stubs/songsite"));
        View download = search("morning").getChildAt(0).findViewById(R.id.downbtn);
        download.performClick();
        // The progress dialog is already showing before idling, because the work ran inline but
        // onPostExecute waits for the looper.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        shadowOf(Looper.getMainLooper()).idle();
        // The saved file is named after the song title plus ".mp3", and its bytes must equal the
        // site's file.
        File saved = new File(Environment.getExternalStorageDirectory(), "MusicAPP/Morning Sun.mp3");
        assertArrayEquals(Files.readAllBytes(new File("stubs/songsite/morning-sun.mp3").toPath()),
                Files.readAllBytes(saved.toPath()));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Download Successfully completed!", shadowOf(notification).getContentTitle());
        // The notification opens the saved file through a content URI from FileProvider under this
        // authority.
        assertEquals(FileProvider.getUriForFile(activity, "com.talvenex.freshmusic.provider", saved),
                shadowOf(notification.contentIntent).getSavedIntent().getData());
        // Worked count: no interstitial after the first or second download, and one after the
        // third. Later clicks aren't idled, since only the click's count matters here.
        assertEquals(0, FirstActivityTest.shownInterstitials());
        download.performClick();
        assertEquals(0, FirstActivityTest.shownInterstitials());
        download.performClick();
        assertEquals(1, FirstActivityTest.shownInterstitials());
    }

    @Test
    public void aTitleLeavingTheFolderSavesAndAnnouncesNothing() throws Exception {
        File catalog = temp.newFolder();
        // The only title in this catalog is "../x", which joined to MusicAPP would point at the
        // storage root. The test expects no file there and no notification. list() returns null
        // for a missing folder, so the check also expects MusicAPP to exist but stay empty.
        Files.write(new File(catalog, "catalog.tsv").toPath(), "../x\tNobody\t0:01\tx.mp3\n".getBytes("UTF-8"));
        Files.write(new File(catalog, "x.mp3").toPath(), new byte[] {1, 2, 3});
        useSite(catalog);
        search("nobody").getChildAt(0).findViewById(R.id.downbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File storage = Environment.getExternalStorageDirectory();
        assertFalse(new File(storage, "x.mp3").exists());
        assertEquals(0, new File(storage, "MusicAPP").list().length);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void menuOpensFolderRatesAndShowsTheDisclaimer() throws Exception {
        useSite(new File("stubs/songsite"));
        // The folder item opens the saved-songs screen. Settings shows the disclaimer as the
        // dialog's message.
        shadowOf(activity).clickMenuItem(R.id.folder);
        assertEquals(ListMusicActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.disclaimer), text(settings.getWindow().getDecorView(), android.R.id.message));

        shadowOf(activity).clickMenuItem(R.id.action_rateus);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming "rate us" first tries a market: URI.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // With no store app the store's web page opens instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Page");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(activity).clickMenuItem(R.id.action_rateus);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }
}
