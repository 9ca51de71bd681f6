// Stand-in for Universal Image Loader's ImageScaleType (obfuscated as d): hands on to the real UIL 1.8.6.
package com.e.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public enum d {
    IN_SAMPLE_POWER_OF_2(ImageScaleType.IN_SAMPLE_POWER_OF_2);

    public final ImageScaleType real;

    d(ImageScaleType real) {
        this.real = real;
    }
}
