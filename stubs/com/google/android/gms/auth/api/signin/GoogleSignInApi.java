// Stand-in for Play services' GoogleSignInApi: the client can't connect (SERVICE_MISSING) and every sign-in result is a failure.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The client's connection fails; the returned Intent has no handler. */
    public Intent getSignInIntent(GoogleApiClient client) {
        client.connect();
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(null);
    }
}
