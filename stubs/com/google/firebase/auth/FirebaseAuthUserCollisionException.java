// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Firebase's own class extends FirebaseAuthException instead.
 */
public class FirebaseAuthUserCollisionException extends FirebaseException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
