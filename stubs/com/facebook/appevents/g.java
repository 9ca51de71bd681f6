// Stand-in for the Facebook SDK's AppEventsLogger (obfuscated as g): app events only go to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class g {
    private static final String TAG = "AppEventsLogger";

    private final String packageName;

    public g(Context context) {
        packageName = context.getPackageName();
    }

    /** activateApp */
    public static void a(Context context) {
        Log.d(TAG, "activateApp " + context.getClass().getSimpleName());
    }

    /** deactivateApp */
    public static void b(Context context) {
        Log.d(TAG, "deactivateApp " + context.getClass().getSimpleName());
    }

    /** logPurchase */
    public void a(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, packageName + " purchase " + purchaseAmount + " " + currency);
    }
}
