// Stand-in for Universal Image Loader's SimpleImageLoadingListener (obfuscated as i): callbacks that d_2 relays from the real UIL 1.8.6.
package com.e.a.b.a;

import android.graphics.Bitmap;
import android.view.View;

public class i {
    public void onLoadingStarted(String imageUri, View view) {
    }

    public void onLoadingFailed(String imageUri, View view, a_2 failReason) {
    }

    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }
}
