/*
 * Lists the entries of a MusicAPP folder on external storage and lets the user open or delete each
 * one. onCreate scans the folder with loadSongs, which returns file URIs and fills three parallel
 * activity lists of names, modification dates and formatted durations that SongListAdapter reads
 * by the same row index. A row's play button sends its file to another app through a chooser and
 * swaps button icons, remembering the last tapped row in playingHolder. Delete removes the file,
 * then rebuilds every list and the adapter from a new scan. The activity's MediaPlayer is stopped
 * on each play tap and on Back, and released on destroy.
 */
package com.talvenex.freshmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class ListMusicActivity extends Activity {
    private Tracker tracker;
    /**
     * Static, so a newer instance's onCreate replaces it for all code that reads this field.
     */
    public static ProgressDialog progressDialog;
    public MediaPlayer mediaPlayer;
    /**
     * Null until the first play tap; compared with equals, which ViewHolder does not override, so
     * this is an identity check.
     */
    public SongListAdapter.ViewHolder playingHolder;
    public ListView listView;
    /**
     * fileNames, dates and durations run parallel to the URI list loadSongs returns: index i in
     * each list describes the same file, and the adapter depends on that.
     */
    public ArrayList<String> fileNames;
    public ArrayList<String> dates;
    public ArrayList<String> durations;
    private View rootView;
    ////////////////////////bu methot butun sestaki sesleri alir///////////////
    public ArrayList<String> loadSongs(String folderDir){
        ArrayList<String> filePaths = new ArrayList<String>();
        File folder = new File(folderDir);
        if (folder.isDirectory()) {
            File fileEntries[] = folder.listFiles();
            // An unreadable folder, such as one without the storage permission, lists as null.
            for(int i=0; fileEntries != null && i<fileEntries.length; i++){
                filePaths.add("file://"+fileEntries[i].getAbsolutePath());
                // A new retriever for each file, released after the two lookups, so none stays
                // open across iterations.
                MediaMetadataRetriever mdr = new MediaMetadataRetriever();
                try {
                    mdr.setDataSource(fileEntries[i].getAbsolutePath());
                } catch (RuntimeException e) {
                    // Not readable audio: no metadata is found below.
                }
                String durationStr = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String titleStr = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                try {
                    mdr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A file with no duration metadata, such as a partial download, shows 0 minutes.
                long durationLong = durationStr == null ? 0 : Long.parseLong(durationStr);
                // Example: 185000 ms gives minute 185000 / 60000 = 3 and second (185000 % 60000) /
                // 1000 = 5, shown as "03:05"; at 100 minutes or more the minute part grows to
                // three digits.
                String second = String.valueOf((durationLong % 60000 ) / 1000);
                String minute = String.valueOf(durationLong / 60000 );
                // Single-digit seconds and minutes get a leading zero, so 12 minutes shows as "12".
                if(minute.length() == 1){
                    minute = "0"+minute;
                }
                if(second.length() == 1){
                    durations.add(minute+":"+"0"+second);
                }else{
                    durations.add(minute+":"+second);
                }
                Date lastModDate = new Date(fileEntries[i].lastModified());
                fileNames.add(fileEntries[i].getName());
                // Date.toString uses the default time zone and a fixed pattern, and the row shows
                // that string as is.
                dates.add(lastModDate.toString());
            }
        }
        return filePaths;
    }
    /**
     * reset returns the player to its idle state so it can later take a new data source.
     */
    public void stopPlayback(){
        mediaPlayer.stop();
        mediaPlayer.reset();
    }
    public String getMusicDirectory(){
        String path=null;
        // The folder is MusicAPP under the primary external storage root, with a trailing slash.
        path=Environment.getExternalStorageDirectory()+File.separator+"MusicAPP/";
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
            FileProvider.getUriForFile(this,getApplicationContext().getPackageName()+".provider", new File(path));
        }else{
            Uri.parse("file://"+path);
        }
        if(path==null){
            path=getApplication().getFilesDir()+File.separator+"MusicAPP/";
        }
        return path;
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but the player is still live here because
        // release happens only in onDestroy.
        super.onBackPressed();
        stopPlayback();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_music_activity);
        GoogleAnalytic application = (GoogleAnalytic) getApplication();
        tracker = application.getTracker();
        listView = findViewById(R.id.liste);
        mediaPlayer = new MediaPlayer();
        progressDialog = new ProgressDialog(this);
        // These lists must exist before loadSongs runs below, since it appends to them.
        fileNames = new ArrayList<String>();
        durations = new ArrayList<String>();
        dates = new ArrayList<String>();
        ///////////bu blok banner ekleniyor//////
        rootView = getWindow().getDecorView().getRootView();
        AdHelper.showBanner(ListMusicActivity.this,rootView);
        // The adapter keeps the three lists by reference, so it reads the entries loadSongs has
        // just appended.
        SongListAdapter mSongListAdapter = new SongListAdapter(getApplication(),loadSongs(getMusicDirectory()),dates,fileNames,durations);
        listView.setAdapter(mSongListAdapter);
    }
    /**
     * Inner class, so its listeners reach the activity's mediaPlayer, playingHolder, listView and
     * helpers directly. The row count follows the URI list, so the other three lists must be at
     * least as long.
     */
    class  SongListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        Context context;
        ArrayList<String> fileUris;
        ArrayList<String> dates;
        ArrayList<String> names;
        ArrayList<String> durations;
        public  SongListAdapter(Context context,ArrayList<String> fileUris,ArrayList<String> dates ,ArrayList<String>fileNames ,ArrayList<String> durations){
            this.context = context;
            this.fileUris = fileUris;
            this.dates = dates;
            this.names = fileNames;
            this.durations = durations;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        ///////////////////////music silmek istersek bu methotdu kullaniriz
        protected void deleteSong(final int position){
            AlertDialog.Builder alert = new AlertDialog.Builder(ListMusicActivity.this);
            alert.setTitle("Delete");
            alert.setMessage("Do you want delete?");
            alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The folder is rescanned whether or not delete succeeds, so a file that could
                    // not be removed stays in the list.
                    String  filePath = Uri.parse(fileUris.get(position)).getPath();
                    File file = new File(filePath);
                    file.delete();
                    // Fresh lists are needed because loadSongs appends; reusing the old ones would
                    // repeat every name, date and duration.
                    ListMusicActivity.this.fileNames = new ArrayList<String>();
                    ListMusicActivity.this.durations = new ArrayList<String>();
                    ListMusicActivity.this.dates = new ArrayList<String>();
                    SongListAdapter mSongListAdapter = new SongListAdapter(getApplication(),loadSongs(getMusicDirectory()),ListMusicActivity.this.dates,ListMusicActivity.this.fileNames,ListMusicActivity.this.durations);
                    // Swapping in a new adapter redraws the whole list, and every row gets
                    // positions from the new scan.
                    listView.setAdapter(mSongListAdapter);
                    Toast.makeText(ListMusicActivity.this, "Song Deleted!", Toast.LENGTH_SHORT).show();
                }
            });
            alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
        @Override
        public int getCount() {
            return fileUris.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the position itself as the item.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is never reused: each call inflates a new row with a new holder, so a
            // row rebuilt by scrolling will not equal playingHolder.
            final  ViewHolder holder = new ViewHolder();
            View rowView = inflater.inflate(R.layout.list_item_row_2, null);
            // dateText is bound to the songtext view and nameText to authortext, as the layout ids
            // stand.
            holder.dateText = rowView.findViewById(R.id.songtext);
            holder.nameText = rowView.findViewById(R.id.authortext);
            holder.timeText = rowView.findViewById(R.id.musictime);
            holder.playButton = rowView.findViewById(R.id.playstop);
            holder.deleteButton = rowView.findViewById(R.id.btn_trash);
            holder.dateText.setText(dates.get(position).trim());
            holder.nameText.setText(names.get(position).trim());
            holder.timeText.setText(durations.get(position).trim());
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row held in playingHolder turns its icon back to play. Any other
                    // row resets the previous row's icon, sends its own file to a chooser and
                    // shows stop. Either way, this row becomes playingHolder.
                    if (mediaPlayer.isPlaying()) {
                        stopPlayback();
                        if (holder.equals(playingHolder)) {
                            holder.playButton.setBackgroundResource(R.drawable.play);
                        }
                        else {
                            playingHolder.playButton.setBackgroundResource(R.drawable.play);
                            Intent myIntent = new Intent();
                            myIntent.setAction(android.content.Intent.ACTION_VIEW);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // The MIME type is always audio/mp3, whatever the file is, so the
                            // chooser offers apps that accept that type.
                            myIntent.setDataAndType(Uri.parse(fileUris.get(position)), "audio/mp3");
                            startActivity(Intent.createChooser(myIntent, "Fresh Music"));
                            holder.playButton.setBackgroundResource(R.drawable.stop);

                        }
                        playingHolder = holder;
                    }
                    else{
                        stopPlayback();
                        if(holder.equals(playingHolder)){
                            // Since playingHolder stays on this row, further taps on it keep only
                            // resetting its icon until another row is tapped.
                            holder.playButton.setBackgroundResource(R.drawable.play);
                        }
                        else{
                            // Null before the first tap, when there is no previous icon to reset.
                            if(playingHolder != null)
                                playingHolder.playButton.setBackgroundResource(R.drawable.play);
                            Intent myIntent = new Intent();
                            myIntent.setAction(android.content.Intent.ACTION_VIEW);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            myIntent.setDataAndType(Uri.parse(fileUris.get(position)), "audio/mp3");
                            startActivity(Intent.createChooser(myIntent, "Fresh Music"));
                            holder.playButton.setBackgroundResource(R.drawable.stop);
                        }
                        playingHolder = holder;
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position indexes this adapter's fileUris, which match the scan the
                    // adapter was built from.
                    deleteSong(position);
                }
            });
            return rowView;
        }
        /**
         * Per-row view references; the play logic compares holder identity to tell rows apart.
         */
        public class ViewHolder{
            TextView dateText;
            TextView nameText;
            TextView timeText;
            ImageButton playButton;
            ImageButton deleteButton;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the player can no longer be used, so the stopPlayback call in
        // onBackPressed has to come before this.
        mediaPlayer.release();
    }
    protected void onResume() {
        super.onResume();
        // Sent on every resume, including a return from the app picked in the chooser.
        tracker.setScreenName("M\u00fczik Liste Ekran");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
