// Stand-in for the Google Mobile Ads SDK's banner AdView: a plain empty View. A load succeeds at
// once with nothing to show; each call goes to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing is checked here; the SDK's loadAd throws IllegalStateException when the ad size or
     * ad unit id is unset.
     */
    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd " + request.testDevices);
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void destroy() {
        Log.d(TAG, "destroy");
    }
}
