// Stand-in for Firebase Authentication's AuthResult: no sign-in succeeds, so none is made.
package com.google.firebase.auth;

public interface AuthResult {
}
