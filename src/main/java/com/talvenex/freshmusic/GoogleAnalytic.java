package com.talvenex.freshmusic;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.a.e;
import com.google.android.gms.a.i;

/**
 * Application subclass shared by all activities; they cast getApplication() to it, so it must be
 * the app class in the manifest.
 */
public class GoogleAnalytic extends Application {

    private i tracker;
    /**
     * Synchronized lazy creation keeps one tracker for the whole process even if two threads ask
     * at once.
     */
    public synchronized i getTracker() {
        if(tracker==null){
            e analytics = e.a((Context)this);
            tracker = analytics.a(R.xml.app_tracker);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
