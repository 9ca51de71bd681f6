// Stand-in for Google Analytics (Play services): trackers only log their hits.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * One shared instance hands out a fresh Tracker per call; unlike the library, hits are only
 * logged, never reported.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void enableAutoActivityReports(Application application) {
        Log.d(Tracker.TAG, "auto activity reports for " + application.getPackageName());
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
