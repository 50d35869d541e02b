package com.talvenex.freshmusic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import songsite.SongSite;

/**
 * The app's start in its host, not part of the test run: launches FirstActivity under Robolectric
 * with the stand-in song site behind the JVM's proxy and prints the start screen and the log (ads,
 * analytics). With -Dquery=words it presses Search and submits the words on the search screen, then
 * prints the rows listed. Run: mvn test -Dtest=AppStart -Dquery=ayla
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        SongSite site = new SongSite(new File("stubs/songsite"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.port()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        FirstActivity first = Robolectric.setupActivity(FirstActivity.class);
        for (int id : new int[] {R.id.btnlogin, R.id.btnstorage, R.id.btn_listen, R.id.btninfo}) {
            Button button = first.findViewById(id);
            System.out.println("Start screen button '" + button.getText() + "' at " + button.getLeft() + ","
                    + button.getTop() + " size " + button.getWidth() + "x" + button.getHeight());
        }
        String query = System.getProperty("query");
        if (query != null) {
            first.findViewById(R.id.btnlogin).performClick();
            MainActivity search = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(first).getNextStartedActivity()).setup().get();
            search.onQueryTextSubmit(query);
            for (int i = 0; i < search.downloadUrls.size(); i++) {
                System.out.println("Result: " + search.titles.get(i) + " | " + search.authors.get(i) + " | "
                        + search.durations.get(i) + " | " + search.downloadUrls.get(i));
            }
        }
        site.stop();
    }
}
