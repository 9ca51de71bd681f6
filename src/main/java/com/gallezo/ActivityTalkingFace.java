/*
 * Crop screen variant whose crop button draws the cropped bitmap onto the crop canvas's result
 * canvas instead of saving a library file.
 */
package com.gallezo;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;

public class ActivityTalkingFace extends ActivityAnimateCrop {
    Matrix transform = new Matrix();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCropClick(View view) {
        if (cropView.cropped != null) {
            // The matrix is copied so the 40-pixel downward shift, applied after it, leaves
            // cropView.matrix unchanged.
            transform.set(cropView.matrix);
            transform.postTranslate(0, 40);

            cropView.resultCanvas.drawBitmap(cropView.cropped, transform, cropView.mPaint);
            cropView.invalidate();
        }
    }
}
