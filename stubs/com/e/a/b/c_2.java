// Stand-in for Universal Image Loader's DisplayImageOptions (obfuscated as c_2, builder a_2): hands on to the real UIL 1.8.6.
package com.e.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {
    final DisplayImageOptions real;

    private c_2(DisplayImageOptions real) {
        this.real = real;
    }

    /** DisplayImageOptions.Builder. */
    public static class a_2 {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /** cacheInMemory. */
        public a_2 a(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        /** cacheOnDisc. */
        public a_2 b(boolean cache) {
            builder.cacheOnDisc(cache);
            return this;
        }

        /** imageScaleType. */
        public a_2 a(com.e.a.b.a.d scaleType) {
            builder.imageScaleType(scaleType.real);
            return this;
        }

        /** bitmapConfig. */
        public a_2 a(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        /** build. */
        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
