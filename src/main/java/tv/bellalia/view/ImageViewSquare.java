/*
 * Image view whose height is forced to equal its measured width.
 */
package tv.bellalia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that is always as tall as it is wide.
 */
public class ImageViewSquare extends ImageView {

	public ImageViewSquare(Context context) {
		super(context);
	}

	public ImageViewSquare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewSquare(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The normal measure runs first so the width obeys the parent; the height then becomes
		// that width, e.g. 120 by 80 turns into 120 by 120.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
