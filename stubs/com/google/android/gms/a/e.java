// Stand-in for the analytics service: e, i and f are the names a shrinker gave the analytics library
// the app was built with, which no registry serves. e gives the analytics instance and its trackers.
package com.google.android.gms.a;

import android.content.Context;

public class e {
    public static e a(Context context) {
        return new e();
    }

    /** A tracker set up by the given xml resource. */
    public i a(int configResId) {
        return new i();
    }
}
