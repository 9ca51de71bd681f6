// Stand-in for Facebook Audience Network's AdChoicesView: an empty view, as no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context, NativeAd nativeAd) {
        super(context);
    }
}
