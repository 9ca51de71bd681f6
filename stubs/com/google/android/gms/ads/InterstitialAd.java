// Stand-in for Google Mobile Ads' InterstitialAd: every load ends in onAdFailedToLoad(no fill), posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Nothing ever loads: isLoaded is always false, show only logs, and loadAd posts a no-fill failure
 * to the listener set then.
 */
public final class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.d("Ads", "interstitial " + adUnitId + ": nothing loaded to show");
    }

    public void loadAd(AdRequest request) {
        Log.d("Ads", "interstitial " + adUnitId + ": no fill");
        final AdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }
}
