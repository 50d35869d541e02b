package com.talvenex.freshmusic;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the screens' ads: the banner of a layout's adView, and interstitials that are shown as soon
 * as they load or kept loaded for showAd.
 */
public class AdHelper {
    private static InterstitialAd preloaded;

    public static void showBanner(Activity activity, View rootView) {
        AdView adView = rootView.findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
    }

    public static void showInterstitial(Activity activity) {
        final InterstitialAd interstitial = new InterstitialAd(activity);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial.show();
            }
        });
        interstitial.loadAd(new AdRequest());
    }

    /**
     * Shows the banner and loads an interstitial for the next showAd.
     */
    public static void setUpAds(Activity activity, View rootView) {
        showBanner(activity, rootView);
        preload(activity);
    }

    /**
     * Shows the interstitial loaded by setUpAds or the previous call, then loads the next one.
     */
    public static void showAd(Activity activity) {
        if (preloaded.isLoaded()) {
            preloaded.show();
        }
        preload(activity);
    }

    private static void preload(Activity activity) {
        preloaded = new InterstitialAd(activity);
        preloaded.loadAd(new AdRequest());
    }
}
