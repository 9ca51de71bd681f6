// Stand-in for Firebase Authentication's FirebaseUser: the stand-in FirebaseAuth never signs anyone in, so none exists.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.List;

public abstract class FirebaseUser implements UserInfo {
    public abstract String getUid();

    public abstract String getEmail();

    public abstract String getDisplayName();

    public abstract Uri getPhotoUrl();

    public abstract List<? extends UserInfo> getProviderData();

    public abstract Task<Void> reload();

    public abstract Task<AuthResult> linkWithCredential(AuthCredential credential);
}
