// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, obfuscated as a_2): logException goes to the log.
package com.a.a;

import android.util.Log;

public class a_2 {
    /** logException. */
    public static void a(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
