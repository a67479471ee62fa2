// Stand-in for the second ad provider's (Audience Network) InterstitialAd: no ad network here.
// loadAd() reports onAdLoaded at once; show() only logs.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd implements Ad {

    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean show() {
        Log.d("InterstitialAd", "show " + placementId);
        // Always true here, even before loadAd; Audience Network's show() returns false when no ad
        // is loaded.
        return true;
    }
}
