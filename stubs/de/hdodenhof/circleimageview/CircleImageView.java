// Stand-in for CircleImageView (de.hdodenhof.circleimageview.CircleImageView): an ImageView drawn clipped to the largest centred circle, unless the circular transformation is disabled.
package de.hdodenhof.circleimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Any scale type is accepted and border attributes are ignored, whereas the library allows only
 * CENTER_CROP and draws a border.
 */
public class CircleImageView extends ImageView {

    private final Path circle = new Path();
    private boolean disableCircularTransformation;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisableCircularTransformation(boolean disable) {
        if (disableCircularTransformation != disable) {
            disableCircularTransformation = disable;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (disableCircularTransformation) {
            super.onDraw(canvas);
            return;
        }
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        circle.reset();
        circle.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
