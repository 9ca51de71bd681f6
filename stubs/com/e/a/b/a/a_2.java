// Stand-in for Universal Image Loader's FailReason (obfuscated as a_2): wraps the real UIL 1.8.6 one.
package com.e.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class a_2 {
    final FailReason real;

    public a_2(FailReason real) {
        this.real = real;
    }
}
