// Stand-in for Facebook Audience Network's NativeAd: every load ends in onError("No fill"), posted to the main looper, so no ad data ever exists.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.d("FacebookAds", "native " + placementId + ": no fill");
        final AdListener cb = listener;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    cb.onError(NativeAd.this, new AdError("No fill"));
                }
            });
        }
    }

    // The getters below hold data of a loaded ad; none ever loads.

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSubtitle() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    /** There is never an image to show. */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    public void registerViewForInteraction(View view) {
    }
}
