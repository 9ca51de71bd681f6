// Stand-in for the Facebook SDK's AppEventsLogger: app events only go to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Every call here only writes a debug log line; unlike the Facebook SDK, no event or purchase is
 * sent anywhere.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public static void activateApp(Context context) {
        Log.d(TAG, "activateApp " + context.getClass().getSimpleName());
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "deactivateApp " + context.getClass().getSimpleName());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, packageName + " purchase " + purchaseAmount + " " + currency);
    }
}
