// Stand-in for the analytics service's tracker (see e): no network, each hit is logged under the tag
// "Analytics" with the screen name it is sent for.
package com.google.android.gms.a;

import android.util.Log;

import java.util.Map;

public class i {
    private String screenName;

    /** Sets the screen name that the following hits are sent for. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit built by f.c. */
    public void a(Map<String, String> hit) {
        Log.i("Analytics", hit.get("type") + ": " + screenName);
    }
}
