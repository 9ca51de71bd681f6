// Stand-in for Firebase Authentication's UserInfo.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
