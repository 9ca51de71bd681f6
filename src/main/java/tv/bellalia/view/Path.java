package tv.bellalia.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A painting stroke: the path plus its start point and point count, so a single tap still draws
 * a dot.
 */
public class Path extends android.graphics.Path {
	public float mStartX, mStartY;
	public int countPoints = 0;

	public Path() {
		super();
	}

	public void drawToCanvas(Canvas canvas, Paint paint) {
		if (countPoints <= 1) {
			Paint dot = new Paint(paint);
			dot.setStyle(Paint.Style.FILL);
			canvas.drawCircle(mStartX, mStartY, paint.getStrokeWidth() / 2, dot);
		} else {
			canvas.drawPath(this, paint);
		}
	}

	@Override
	public void transform(Matrix matrix) {
		super.transform(matrix);
		float[] start = {mStartX, mStartY};
		matrix.mapPoints(start);
		mStartX = start[0];
		mStartY = start[1];
	}
}
