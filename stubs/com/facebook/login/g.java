// Stand-in for the Facebook SDK's LoginManager (obfuscated as com.facebook.login.g): every login ends in onError("not available"), posted to the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.e;
import com.facebook.k;

import java.util.Collection;

public class g {
    private static g instance;

    private com.facebook.h<h> callback;

    /** getInstance */
    public static synchronized g c() {
        if (instance == null) {
            instance = new g();
        }
        return instance;
    }

    /** registerCallback */
    public void a(e callbackManager, com.facebook.h<h> callback) {
        this.callback = callback;
    }

    /** logInWithReadPermissions */
    public void a(Activity activity, Collection<String> permissions) {
        Log.d("LoginManager", "Facebook login " + permissions + ": not available");
        final com.facebook.h<h> cb = callback;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    cb.onError(new k("Facebook login not available"));
                }
            });
        }
    }

    /** logOut */
    public void d() {
    }
}
