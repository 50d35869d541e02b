/*
 * Tests the player screen, opened the way the start screen's listen button opens it. It covers
 * playback in file-name order with a wrap to the first song, the play/stop toggle, releasing the
 * player on destroy, and the empty-folder message. ShadowMediaPlayer needs media info for each
 * data source, so every song gets a 3000 ms length. Idling the main looper past that length fires
 * the completion listener that starts the next song.
 */
package com.talvenex.freshmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {
    /** Opens the player as the start screen's listen button does. */
    private static ActivityController<MusicPlayerActivity> listen() {
        // Going through the real button gives the player the same intent the start screen builds.
        FirstActivity start = Robolectric.setupActivity(FirstActivity.class);
        start.findViewById(R.id.btn_listen).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
    }

    private static void playable(File song) {
        // MediaInfo takes a 3000 ms duration and a 0 ms preparation delay, so prepare returns at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private static String songName(MusicPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.songname)).getText().toString();
    }

    @Test
    public void playsTheSongsInTurnStopsStartsAndStopsWhenLeft() throws Exception {
        File first = ListMusicActivityTest.song("a.mp3", "3000");
        File second = ListMusicActivityTest.song("b.mp3", "3000");
        playable(first);
        playable(second);
        ActivityController<MusicPlayerActivity> controller = listen();
        MusicPlayerActivity player = controller.get();
        ShadowMediaPlayer shadow = shadowOf(player.mediaPlayer);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("a.mp3", songName(player));

        // 3100 ms passes a.mp3's 3000 ms end, so completion plays (0 + 1) % 2 = 1, which is b.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(DataSource.toDataSource(second.getAbsolutePath()), shadow.getDataSource());
        assertEquals("b.mp3", songName(player));
        assertTrue(player.mediaPlayer.isPlaying());

        // Pausing and then starting again changes only the play state; the same song stays loaded.
        player.findViewById(R.id.playstop).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        player.findViewById(R.id.playstop).performClick();
        assertTrue(player.mediaPlayer.isPlaying());

        // After b.mp3 ends, (1 + 1) % 2 = 0 wraps back to a.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("a.mp3", songName(player));

        // Driving the activity through to destroy releases the player, which leaves its shadow in
        // the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }

    @Test
    public void anEmptyFolderPlaysNothing() {
        // No song is created, so the folder lists as null and only the no_songs text is set.
        MusicPlayerActivity player = listen().get();
        assertEquals(player.getString(R.string.no_songs), songName(player));
    }
}
