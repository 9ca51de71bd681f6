// Stand-in for Universal Image Loader's ImageLoader (com.nostra13.universalimageloader.core.ImageLoader, obfuscated as d_2): hands on to the real UIL 1.8.6.
package com.e.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.e.a.b.a.i;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    private d_2() {
    }

    /** getInstance. */
    public static d_2 a() {
        return INSTANCE;
    }

    /** init. */
    public void a(e_2 configuration) {
        ImageLoader.getInstance().init(configuration.real);
    }

    /** isInited. */
    public boolean b() {
        return ImageLoader.getInstance().isInited();
    }

    /** clearMemoryCache. */
    public void c() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    /** displayImage. */
    public void a(String uri, ImageView imageView, c_2 options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options.real);
    }

    public void displayImage(String uri, ImageView imageView, c_2 options) {
        a(uri, imageView, options);
    }

    /** displayImage with a listener. */
    public void a(String uri, ImageView imageView, c_2 options, final i listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, options.real, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, new com.e.a.b.a.a_2(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }
        });
    }
}
