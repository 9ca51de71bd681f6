// Stand-in for Facebook Audience Network's AdSettings (obfuscated as e).
package com.facebook.ads;

import android.util.Log;

public class e {
    /** addTestDevice */
    public static void a(String deviceHash) {
        Log.d("FacebookAds", "test device " + deviceHash);
    }
}
