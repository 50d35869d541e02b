// Stand-in for the ad service (not served by any registry here): a request for one ad, with no
// targeting.
package com.google.android.gms.ads;

public class AdRequest {
}
