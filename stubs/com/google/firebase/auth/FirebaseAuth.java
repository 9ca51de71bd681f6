// Stand-in for Firebase Authentication's FirebaseAuth: nobody is ever signed in and every sign-in fails with "not available"; results are posted to the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new ArrayList<AuthStateListener>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The listener hears the current (signed-out) state once, as with the real service. */
    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public void signOut() {
        Log.d(TAG, "signOut: no user signed in");
    }

    public Task<AuthResult> signInAnonymously() {
        return Task.forFailure(new FirebaseException("Firebase sign-in not available"));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Task.forFailure(new FirebaseException("Firebase sign-in with " + credential.getProvider() + " not available"));
    }
}
