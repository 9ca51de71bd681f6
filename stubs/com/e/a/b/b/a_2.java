// Stand-in for Universal Image Loader's BaseImageDecoder (obfuscated as a_2): the real UIL 1.8.6 decoder.
package com.e.a.b.b;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

public class a_2 extends BaseImageDecoder {
    public a_2(boolean loggingEnabled) {
        super(loggingEnabled);
    }
}
