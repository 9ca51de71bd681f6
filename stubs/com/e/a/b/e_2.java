// Stand-in for Universal Image Loader's ImageLoaderConfiguration (obfuscated as e_2, builder a_2): hands on to the real UIL 1.8.6.
package com.e.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;

public class e_2 {
    final ImageLoaderConfiguration real;

    private e_2(ImageLoaderConfiguration real) {
        this.real = real;
    }

    /** ImageLoaderConfiguration.Builder. */
    public static class a_2 {
        private final ImageLoaderConfiguration.Builder builder;

        public a_2(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** defaultDisplayImageOptions. */
        public a_2 a(c_2 options) {
            builder.defaultDisplayImageOptions(options.real);
            return this;
        }

        /** imageDecoder. */
        public a_2 a(ImageDecoder decoder) {
            builder.imageDecoder(decoder);
            return this;
        }

        /** build. */
        public e_2 a() {
            return new e_2(builder.build());
        }
    }
}
