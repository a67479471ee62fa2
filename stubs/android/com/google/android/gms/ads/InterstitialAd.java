// Stand-in for the Google Mobile Ads SDK's InterstitialAd: no ad network here. A load succeeds at
// once with nothing to show, and show() only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        Log.d(TAG, "loadAd " + adUnitId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // loaded stays true after show here; in the SDK an interstitial is shown once and then
        // needs a new load.
        Log.d(TAG, "show " + adUnitId);
    }
}
