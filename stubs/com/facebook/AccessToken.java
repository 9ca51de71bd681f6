// Stand-in for the Facebook SDK's AccessToken: no Facebook login succeeds, so none is made.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
