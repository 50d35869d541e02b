package com.talvenex.freshmusic;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Player screen: plays the songs of the music folder one after another like a radio, going back to
 * the first after the last, with one button that stops and starts playback.
 */
public class MusicPlayerActivity extends Activity {
    public MediaPlayer mediaPlayer;
    public File[] songs;
    public int current;
    private TextView songText;
    private ImageButton playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        songText = findViewById(R.id.songname);
        playButton = findViewById(R.id.playstop);
        // A missing folder lists as null and plays nothing, like an empty one.
        songs = new File(Environment.getExternalStorageDirectory() + File.separator + "MusicAPP").listFiles();
        if (songs == null || songs.length == 0) {
            songText.setText(R.string.no_songs);
            return;
        }
        Arrays.sort(songs);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playSong((current + 1) % songs.length);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setBackgroundResource(R.drawable.play);
                } else {
                    mediaPlayer.start();
                    playButton.setBackgroundResource(R.drawable.stop);
                }
            }
        });
        playSong(0);
    }

    public void playSong(int index) {
        current = index;
        songText.setText(songs[index].getName());
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(songs[index].getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            playButton.setBackgroundResource(R.drawable.stop);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the screen stops the playback and frees the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
