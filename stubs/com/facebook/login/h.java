// Stand-in for the Facebook SDK's LoginResult (obfuscated as com.facebook.login.h): no Facebook login succeeds, so none is made.
package com.facebook.login;

import com.facebook.AccessToken;

public class h {
    private final AccessToken accessToken;

    public h(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** getAccessToken */
    public AccessToken a() {
        return accessToken;
    }
}
