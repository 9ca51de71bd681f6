// Stand-in for HoloColorPicker (com.larswerkman.holocolorpicker.OpacityBar): a slider from transparent to opaque that sets the picker colour's alpha.
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class OpacityBar extends ColorPicker.Bar {

    public OpacityBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int[] ends(float[] hsv) {
        return new int[]{Color.HSVToColor(0, hsv), Color.HSVToColor(255, hsv)};
    }
}
