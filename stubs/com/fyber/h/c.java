// Stand-in for Fyber's RequestCallback (obfuscated as com.fyber.h.c).
package com.fyber.h;

import android.content.Intent;

import com.fyber.ads.b_2;

public interface c {
    void onRequestError(d requestError);

    void onAdAvailable(Intent intent);

    void onAdNotAvailable(b_2 adFormat);
}
