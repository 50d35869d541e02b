/*
 * Tests the saved-songs screen against files placed in MusicAPP under Robolectric's external
 * storage. It covers each row's date, file name and mm:ss duration, files whose length can't be
 * read, a missing folder, the play button's chooser intent and icon, and delete with confirmation.
 * The files are empty, and each duration comes from ShadowMediaMetadataRetriever values registered
 * per path. FileProvider's cached roots are cleared before every test so that no test reuses roots
 * built for an earlier storage folder.
 */
package com.talvenex.freshmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ListMusicActivityTest {
    private ListMusicActivity activity;

    /** A song in MusicAPP/ with the duration a device reads from it. */
    static File song(String name, String durationMs) throws Exception {
        // mkdirs creates MusicAPP on the first song and does nothing for later ones.
        File folder = new File(Environment.getExternalStorageDirectory(), "MusicAPP");
        folder.mkdirs();
        File file = new File(folder, name);
        file.createNewFile();
        // The retriever shadow answers the duration key for this exact absolute path, so the path
        // must match what the screen passes.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return file;
    }

    @Before
    public void clearRoots() throws Exception {
        HostShadows.clearFileProviderRoots();
    }

    private ListView open() {
        // Idling after setup lets anything the screen posted to the main looper finish before the
        // list is read.
        activity = Robolectric.setupActivity(ListMusicActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.liste);
    }

    private ListView openWithTwoSongs() throws Exception {
        // Worked durations: 185000 ms is 3 min 5 s and shows as "03:05"; 7000 ms shows as "00:07".
        song("a.mp3", "185000");
        song("b.mp3", "7000");
        ListView list = open();
        assertEquals(2, list.getAdapter().getCount());
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The file that the row at position shows. */
    private static File fileOf(ListView list, int position) {
        // Rows are matched to files through the name shown in authortext, so the tests don't
        // assume a sort order. getChildAt counts visible rows only, which equals the position
        // while the list starts at the top.
        return new File(Environment.getExternalStorageDirectory(), "MusicAPP/" + text(list.getChildAt(position), R.id.authortext));
    }

    @Test
    public void listsEachSongWithDateNameAndDuration() throws Exception {
        ListView list = openWithTwoSongs();
        for (int position = 0; position < 2; position++) {
            File file = fileOf(list, position);
            // The date text is Date.toString of the file's last-modified time.
            assertEquals(new Date(file.lastModified()).toString(), text(list.getChildAt(position), R.id.songtext));
            // "a.mp3" was given 185000 ms in openWithTwoSongs and "b.mp3" 7000 ms, so these are
            // the mm:ss forms of those values.
            assertEquals(file.getName().equals("a.mp3") ? "03:05" : "00:07",
                    text(list.getChildAt(position), R.id.musictime));
        }
        // The screen name holds a u-umlaut, written as an escape so the source stays ASCII.
        assertTrue(FirstActivityTest.reported("M\u00fczik Liste Ekran"));
    }

    @Test
    public void filesWithoutADurationAreListedToo() throws Exception {
        song("partial.mp3", null);
        File notes = song("notes.txt", null);
        // notes.txt makes setDataSource throw, and partial.mp3 has no duration value at all. Both
        // must still be listed as rows.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(notes.getAbsolutePath()),
                new RuntimeException("setDataSource failed"));
        ListView list = open();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("00:00", text(list.getChildAt(1), R.id.musictime));
    }

    @Test
    public void aMissingFolderListsNothing() {
        // No song is created here, so MusicAPP does not exist when the screen opens.
        assertEquals(0, open().getAdapter().getCount());
    }

    @Test
    public void playOpensTheChooserAndSwitchesTheIcon() throws Exception {
        ListView list = openWithTwoSongs();
        View play = list.getChildAt(0).findViewById(R.id.playstop);
        play.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + fileOf(list, 0).getAbsolutePath(), view.getDataString());
        // The icon's drawable is identified by the resource id it was created from: stop after the
        // first click, play after the second.
        assertEquals(R.drawable.stop, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.play, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    /**
     * Always uses the first row, so after a deletion the next call acts on the remaining song.
     */
    private AlertDialog askToDelete(ListView list) {
        list.getChildAt(0).findViewById(R.id.btn_trash).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void deleteAsksThenRemovesTheSongOrKeepsIt() throws Exception {
        ListView list = openWithTwoSongs();
        File shown = fileOf(list, 0);
        // Declining keeps the file. Confirming deletes it, drops the adapter to one row and shows
        // the toast.
        askToDelete(list).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.exists());

        askToDelete(list).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Song Deleted!", ShadowToast.getTextOfLatestToast());
    }
}
