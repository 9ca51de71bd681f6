// Stand-in for Facebook Audience Network's NativeAd (obfuscated as l): every load ends in onError("No fill"), posted to the main looper, so no ad data ever exists.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class l implements com.facebook.ads.a_2 {
    private final String placementId;
    private d listener;

    /** NativeAd.Image */
    public static class a_2 {
        private final String url;

        public a_2(String url) {
            this.url = url;
        }

        /** getUrl */
        public String a() {
            return url;
        }
    }

    public l(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** setAdListener */
    public void a(d listener) {
        this.listener = listener;
    }

    /** loadAd */
    public void b() {
        Log.d("FacebookAds", "native " + placementId + ": no fill");
        final d cb = listener;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    cb.onError(l.this, new c("No fill"));
                }
            });
        }
    }

    // The getters below hold data of a loaded ad; none ever loads.

    /** getAdIcon */
    public a_2 d() {
        return null;
    }

    /** getAdCoverImage */
    public a_2 e() {
        return null;
    }

    /** getAdTitle */
    public String f() {
        return null;
    }

    /** getAdBody */
    public String g() {
        return null;
    }

    /** getAdCallToAction */
    public String h() {
        return null;
    }

    /** getAdSubtitle */
    public String i() {
        return null;
    }

    /** getAdSocialContext */
    public String j() {
        return null;
    }

    /** downloadAndDisplayImage: there is never an image to show. */
    public static void a(a_2 image, ImageView view) {
    }

    /** registerViewForInteraction */
    public void a(View view) {
    }
}
