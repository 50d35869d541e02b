/*
 * Application subclass that builds one analytics Tracker from the app_tracker config on the first
 * synchronized getTracker call and returns that same instance afterwards.
 */
package com.talvenex.freshmusic;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalytic extends Application {

    private Tracker tracker;
    public synchronized Tracker getTracker() {
        if(tracker==null){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.app_tracker);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
