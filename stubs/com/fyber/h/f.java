// Stand-in for Fyber's RewardedVideoRequester (obfuscated as com.fyber.h.f): every request ends in onAdNotAvailable, posted to the main looper, so no reward is ever given.
package com.fyber.h;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.ads.b_2;

public class f {
    private final c callback;

    private f(c callback) {
        this.callback = callback;
    }

    /** create */
    public static f a(c callback) {
        return new f(callback);
    }

    /** request */
    public void a(Context context) {
        Log.d("Fyber", "rewarded video: no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onAdNotAvailable(b_2.REWARDED_VIDEO);
            }
        });
    }
}
