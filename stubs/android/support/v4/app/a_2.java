// Stand-in for the support library's ActivityCompat (android.support.v4.app.ActivityCompat, obfuscated as a_2): hands on to the framework.
package android.support.v4.app;

import android.app.Activity;

public class a_2 {

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
