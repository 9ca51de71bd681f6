// Stand-in for Facebook Audience Network's AdChoicesView (obfuscated as b): an empty view, as no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class b extends FrameLayout {
    public b(Context context, l nativeAd) {
        super(context);
    }
}
