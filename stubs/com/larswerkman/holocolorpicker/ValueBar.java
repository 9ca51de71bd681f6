// Stand-in for HoloColorPicker (com.larswerkman.holocolorpicker.ValueBar): a slider from black to the bright colour that sets the picker colour's value.
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ValueBar extends ColorPicker.Bar {

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int[] ends(float[] hsv) {
        return new int[]{Color.BLACK, Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f})};
    }
}
