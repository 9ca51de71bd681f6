// Stand-in for the Fyber SDK entry point (com.fyber.Fyber, obfuscated as a_2): starting it only logs.
package com.fyber;

import android.app.Activity;
import android.util.Log;

public class a_2 {
    private final String appId;

    private a_2(String appId) {
        this.appId = appId;
    }

    /** with */
    public static a_2 a(String appId, Activity activity) {
        return new a_2(appId);
    }

    /** start */
    public Settings b() {
        Log.d("Fyber", "started for " + appId + "; no rewarded ads available");
        return new Settings();
    }

    /** Fyber.Settings (the code never names this type). */
    public static class Settings {
        /** notifyUserOnReward */
        public Settings a(boolean notify) {
            return this;
        }
    }
}
