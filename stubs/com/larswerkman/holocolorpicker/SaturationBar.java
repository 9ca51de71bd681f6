// Stand-in for HoloColorPicker (com.larswerkman.holocolorpicker.SaturationBar): a slider from white to the full hue that sets the picker colour's saturation.
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class SaturationBar extends ColorPicker.Bar {

    public SaturationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int[] ends(float[] hsv) {
        return new int[]{Color.HSVToColor(new float[]{hsv[0], 0f, 1f}), Color.HSVToColor(new float[]{hsv[0], 1f, 1f})};
    }
}
