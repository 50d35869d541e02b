/*
 * Start screen that sends the user to three other screens and counts some button taps in shared
 * preferences. On creation it calls AdHelper for a banner and an interstitial, takes the analytics
 * tracker from the application object, may ask for the two external storage permissions, and shows
 * a warning dialog when no network is connected. The search and listen buttons each add one to
 * their own stored counter before opening their screen, and every seventh search or fourth listen
 * calls AdHelper.showInterstitial again. Back is caught with an exit prompt whose Yes ends the
 * whole process, and each resume reports a screen view to the tracker.
 */
package com.talvenex.freshmusic;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FirstActivity extends AppCompatActivity {
    /**
     * Holds whichever dialog was built last: the no-network alert from onCreate or the about
     * dialog from the info button, each of which overwrites it.
     */
    private Dialog dialog;
    /**
     * Set in onCreate; onResume depends on it, and the activity lifecycle always runs onCreate
     * before onResume.
     */
    private Tracker tracker;
    private View rootView;
    public boolean isNetworkAvailable() {
        // True only when an active network exists and reports itself connected; a null first
        // result stops the check before the second lookup.
        ConnectivityManager c = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return  c.getActiveNetworkInfo()!=null && c.getActiveNetworkInfo().isConnected();
    }
    public void incrementPlayCount(){
        // The counter lives in the private "freshmusic" preferences, so it survives restarts; a
        // missing key starts at 0, so the first call stores 1.
        SharedPreferences sharedPref = getSharedPreferences("freshmusic", MODE_PRIVATE);
        int count=sharedPref.getInt("adcountsplay", 0)+1;
        // Tested on the new value before it is saved: counts 4, 8, 12 and so on pass, while counts
        // 1 to 3 do not.
        if(count%4==0){
            AdHelper.showInterstitial(FirstActivity.this);
        }
        SharedPreferences.Editor e = sharedPref.edit();
        e.putInt("adcountsplay", count);
        // commit writes synchronously, so the new count is stored before the click handler goes on
        // to start the next screen.
        e.commit();
    }
    public void incrementSearchCount(){
        SharedPreferences sharedPref = getSharedPreferences("freshmusic", MODE_PRIVATE);
        // Same scheme as incrementPlayCount but with its own key, so search taps and listen taps
        // are counted separately.
        int count=sharedPref.getInt("adcountssearchgir", 0)+1;
        // Passes on counts 7, 14, 21 and so on.
        if(count%7==0){
            AdHelper.showInterstitial(FirstActivity.this);
        }
        SharedPreferences.Editor e = sharedPref.edit();
        e.putInt("adcountssearchgir", count);
        e.commit();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        /////////////Load banner and Interstial ads
        rootView = getWindow().getDecorView().getRootView();
        AdHelper.showBanner(FirstActivity.this,rootView);
        AdHelper.showInterstitial(FirstActivity.this);
//////////////// Code for Analytics
        GoogleAnalytic application = (GoogleAnalytic) getApplication();
        tracker = application.getTracker();
        ////////////request Storege access permission its for android 6
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                // The request is asynchronous, so the network check and button setup below run
                // without waiting for the user's answer.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
            }
        }
        ///////check network
        if(!isNetworkAvailable()){
            // Exit finishes only this activity; Cancel closes the dialog and leaves the buttons
            // usable without a network.
            AlertDialog.Builder builder=new AlertDialog.Builder(FirstActivity.this);
            builder.setMessage(getResources().getString(R.string.nointernetmessage));
            builder.setTitle(getResources().getString(R.string.nointernet));
            builder.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FirstActivity.this.finish();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog=builder.create();
            dialog.show();
        }
        Button btnsearch=findViewById(R.id.btnlogin);
        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter runs before startActivity, so on a seventh tap the interstitial call
                // comes before MainActivity is started.
                incrementSearchCount();
                Intent intent = new Intent(FirstActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        //////////storege mode////////
        Button btnstorage=findViewById(R.id.btnstorage);
        btnstorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the storage list does not touch either counter.
                Intent intent = new Intent(FirstActivity.this, ListMusicActivity.class);
                startActivity(intent);
            }
        });
        ///////////radyo mode///////////////
        Button btn_listen=findViewById(R.id.btn_listen);
        btn_listen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementPlayCount();
                Intent intent=new Intent(FirstActivity.this,MusicPlayerActivity.class);
                startActivity(intent);
            }
        });
        /////////info about mode///////////
        Button btninfo=findViewById(R.id.btninfo);
        btninfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FirstActivity.this);
                // The message is about_msg followed directly by the app name, with no separator,
                // and then a fixed version suffix.
                builder.setMessage(FirstActivity.this.getResources().getString(R.string.about_msg) +FirstActivity.this.getResources().getString(R.string.app_name) + "  v1.2");
                builder.setTitle(FirstActivity.this.getResources().getString(R.string.title_about));
                // A null listener means OK only dismisses the dialog.
                builder.setPositiveButton("OK", null);
                dialog = builder.create();
                dialog.show();
            }
        });

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first key-down, so holding Back does not stack
        // several prompts.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            try {
                AlertDialog.Builder alertDialog= new AlertDialog.Builder(FirstActivity.this);
                // setCancelable(false) blocks closing the prompt with Back or an outside touch, so
                // the user must pick Yes or No.
                alertDialog.setTitle("Attention.!! \nDo you want to exit?").setCancelable(false)
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                // killProcess ends the whole app process at once, along with any
                                // other activity in it, instead of finishing this activity.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog buttons dismiss the dialog after their click, so No only
                        // needs to show the toast.
                        Toast.makeText(getApplicationContext(),"Remain Fresh Music", Toast.LENGTH_SHORT).show();
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.show();
                // The event is consumed, so the default back handling does not close this
                // activity while the dialog is showing.
                return true;
            } catch (IllegalStateException e) {
                // If building or showing the prompt throws IllegalStateException, the trace is
                // printed and Back is still consumed, so the activity stays open.
                e.printStackTrace();
                return true;
            }
        }
        // Other keys, and repeated Back events, keep the default handling.
        return super.onKeyDown(keyCode, event);
    }
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the screens opened here, so each return
        // counts as another screen view.
        tracker.setScreenName("Giris Ekran");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
