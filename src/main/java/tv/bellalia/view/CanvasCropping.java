/*
 * Lets the user draw a crop selection over a bitmap that is scaled to fit the view, then cuts that
 * region out. Touch events build mPath in view coordinates as a freehand curve, a rectangle or an
 * oval, according to cropMode. Each step redraws the path over the image and, when crop_zoom is
 * set, passes a rendered snapshot to that preview. On release the path is mapped back into bitmap
 * pixels through matrixInversed and used as a mask on result; the masked bounds are then copied
 * into cropped and written to a PNG file. initBitmap builds the fit matrix from the view's current
 * size, so it must run after layout.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;

import tv.bellalia.UtilsBellaLia;
import tv.bellalia.gallezo.ActivityAnimateCrop;

public class CanvasCropping extends View {

	public static final String TAG = "CanvasCropping";

	/**
	 * Selects the shape that touch_move builds: free traces the finger, while rectangle and oval
	 * span the drag from the touch-down point.
	 */
	public enum CropMode {
		free, rectangle, oval
	}

	// OPTIONS SECTION
	public CanvasPreview crop_zoom = null;

	// NON-OPTIONS SECTION
	public Bitmap original;
	/**
	 * result is the same size as original, and touch_up leaves in it only the pixels inside the
	 * selection, with the rest transparent.
	 */
	public Bitmap result;
	/**
	 * cropped is a sub-bitmap of result cut to the selection's bounds; on each release with a
	 * usable selection it is replaced and the old one is recycled.
	 */
	public Bitmap cropped;
	public RectF cropped_bounds = new RectF();

	public Canvas resultCanvas;

	public CropMode cropMode = CropMode.rectangle;

	/**
	 * matrix maps bitmap pixels to view coordinates with a uniform scale and then the letterbox
	 * offset; matrixInversed maps touch coordinates back to bitmap pixels.
	 */
	public Matrix matrix;
	public Matrix matrixInversed;

	public float fitScale;
	public int offsetX;
	public int offsetY;

	public Paint mBitmapPaint;
	public Paint mPaint;
	public Paint mPaintDashed;
	public Paint mPaint2;

	public Path mPath;
	public Path mPathTransformed;

	/**
	 * This buffer is the size of the view and is reallocated in onSizeChanged; zoomCropping
	 * renders the image and the path into it for crop_zoom.
	 */
	private Bitmap offscreenBitmapForZoom;
	private Canvas offscreenCanvasForZoom;

	/**
	 * These hold the last accepted touch point; in rectangle and oval mode they stay at the
	 * touch-down point and act as the fixed corner.
	 */
	private float mX, mY;
	/**
	 * Moves shorter than 4 px on both axes are ignored, which limits the number of path segments
	 * and redraws.
	 */
	private static final float TOUCH_TOLERANCE = 4F;

	private static final float MINP = 0.25f;
	private static final float MAXP = 0.75f;

	RectF cropRectF = new RectF();
	private Context context;

	public CanvasCropping(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public CanvasCropping(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public CanvasCropping(Context context) {
		super(context);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public void clearPath() {
		mPath.reset();
		invalidate();
	}

	public void setCropMode(CropMode mode) {
		clearPath();
		cropMode = mode;
	}

	/**
	 * Takes ownership of bitmap: the previous original and result are recycled here, and the
	 * bitmap passed in is recycled on the next call.
	 */
	public void initBitmap(Bitmap bitmap) {
		if (original != null && !original.isRecycled()) {
			original.recycle();
		}
		if (result != null && !result.isRecycled()) {
			result.recycle();
		}

		original = bitmap;
		result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);

		resultCanvas = new Canvas(result);

		matrix.reset();
		// Fits the bitmap inside the view while keeping its aspect ratio, trying a width fit first
		// and a height fit if that is smaller. With a 1080x1920 view, a 2000x1000 bitmap gives a
		// scale of 0.54 and offsetY (1920-540)/2=690. A 1000x4000 bitmap gives 1.08, which is over
		// 0.48, so the scale becomes 0.48 and offsetX (1080-480)/2=300.
		fitScale = getWidth() * 1.0f / original.getWidth();
		offsetX = 0;
		offsetY = (int) (getHeight() - fitScale * original.getHeight()) / 2;
		if (fitScale > getHeight() * 1.0f / original.getHeight()) {
			fitScale = getHeight() * 1.0f / original.getHeight();
			offsetX = (int) (getWidth() - fitScale * original.getWidth()) / 2;
			offsetY = 0;
		}
		Log.i(TAG, "fitScale: " + fitScale + ", offsetX: " + offsetX + ", offsetY: " + offsetY);
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate(offsetX, offsetY);
		matrix.invert(matrixInversed);

		invalidate();
	}

	/**
	 * Every constructor calls this outside the layout editor, and all drawing and touch code
	 * depends on the objects it creates.
	 */
	public void init(Context context) {

		this.context = context;
		matrix = new Matrix();
		matrixInversed = new Matrix();

		mPath = new Path();
		mPathTransformed = new Path();

		mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		// mPaint and mPaintDashed stroke the same path, giving a solid red 12 px line with yellow
		// 10 px dashes every 30 px drawn over it.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(0xFFFF0000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(12);

		mPaintDashed = new Paint();
		mPaintDashed.setAntiAlias(true);
		mPaintDashed.setDither(true);
		mPaintDashed.setColor(0xFFFFFF00);
		mPaintDashed.setStyle(Paint.Style.STROKE);
		mPaintDashed.setStrokeJoin(Paint.Join.ROUND);
		mPaintDashed.setStrokeCap(Paint.Cap.ROUND);
		mPaintDashed.setStrokeWidth(12);
		mPaintDashed.setPathEffect(new DashPathEffect(new float[] { 10f, 20f }, 0f));

		// This white fill is the mask in touch_up; that method switches its style and xfermode and
		// has to restore them afterwards.
		mPaint2 = new Paint();
		mPaint2.setAntiAlias(true);
		mPaint2.setDither(true);
		mPaint2.setColor(0xFFFFFFFF);
		mPaint2.setStyle(Paint.Style.FILL);
		mPaint2.setStrokeJoin(Paint.Join.ROUND);
		mPaint2.setStrokeCap(Paint.Cap.ROUND);
		mPaint2.setStrokeWidth(6);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		offscreenBitmapForZoom = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		offscreenCanvasForZoom = new Canvas(offscreenBitmapForZoom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode())
			return;
		if (original != null) {
			canvas.drawBitmap(original, matrix, null);
		}
		canvas.drawPath(mPath, mPaint);
		canvas.drawPath(mPath, mPaintDashed);
	}

	/**
	 * Renders the current image and path into the offscreen buffer and hands it to crop_zoom with
	 * the touch point, showing the preview if it was GONE; it does nothing when no preview is
	 * attached.
	 */
	private void zoomCropping(float xx, float yy) {
		if (crop_zoom == null)
			return;

		if (crop_zoom.getVisibility() == View.GONE) {
			crop_zoom.setVisibility(View.VISIBLE);
		}

		offscreenCanvasForZoom.drawBitmap(original, matrix, null);
		offscreenCanvasForZoom.drawPath(mPath, mPaint);
		offscreenCanvasForZoom.drawPath(mPath, mPaintDashed);
		crop_zoom.source = this;
		crop_zoom.sourceBitmap = offscreenBitmapForZoom;
		crop_zoom.touchX = xx;
		crop_zoom.touchY = yy;
		crop_zoom.invalidate();
	}

	private void zoomClear() {
		if (crop_zoom == null)
			return;
		crop_zoom.sourceBitmap = null;
		crop_zoom.invalidate();
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);

		// The zoom buffer is cleared once per gesture before the first snapshot is drawn into it.
		offscreenCanvasForZoom.drawColor(0x0, PorterDuff.Mode.CLEAR);

		mX = x;
		mY = y;

		zoomCropping(x, y);
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			if (cropMode == CropMode.free) {
				// Smooths the trace with quadratic segments that end at the midpoint of the last
				// two points; for example, last (0,0) and new (10,0) give control (0,0) and end
				// (5,0).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			} else if (cropMode == CropMode.rectangle) {
				// The shape is rebuilt from scratch on each move, between the fixed touch-down
				// corner and the current point.
				mPath.reset();
				mPath.moveTo(mX, mY);
				cropRectF.set(mX, mY, x, y);
				mPath.addRect(cropRectF, Direction.CW);
			} else if (cropMode == CropMode.oval) {
				mPath.reset();
				mPath.moveTo(mX, mY);
				cropRectF.set(mX, mY, x, y);
				mPath.addOval(cropRectF, Direction.CW);
			}
			zoomCropping(x, y);
		}
	}

	private void touch_up() {
		// A freehand selection is closed back to its start so that it can be filled.
		if (cropMode == CropMode.free) {
			mPath.lineTo(mX, mY);
			mPath.close();
		}

		zoomClear();

		if (resultCanvas != null) {

			// Clears result, fills the selection in white after mapping it to bitmap pixels, then
			// draws original with SRC_IN so that only pixels under the fill survive.
			resultCanvas.drawColor(0x0, PorterDuff.Mode.CLEAR);

			mPathTransformed.set(mPath);
			mPathTransformed.transform(matrixInversed);
			resultCanvas.drawPath(mPathTransformed, mPaint2);

			mPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			resultCanvas.drawBitmap(original, 0, 0, mPaint2);
			// The stroke pass, also SRC_IN, paints white only over the kept area, which leaves a
			// white edge just inside the outline; the paint is then reset to FILL with no xfermode
			// for the next release.
			mPaint2.setStyle(Paint.Style.STROKE);
			resultCanvas.drawPath(mPathTransformed, mPaint2);
			mPaint2.setStyle(Paint.Style.FILL);
			mPaint2.setXfermode(null);

			try {
				mPathTransformed.computeBounds(cropped_bounds, true);
				// Clamped because createBitmap throws for a region outside the source. An empty or
				// off-image selection, or one under a whole pixel wide or tall, leaves the previous
				// crop and file unchanged.
				if (cropped_bounds.left < 0) {
					cropped_bounds.left = 0;
				}
				if (cropped_bounds.top < 0) {
					cropped_bounds.top = 0;
				}
				if (cropped_bounds.right > result.getWidth()) {
					cropped_bounds.right = result.getWidth();
				}
				if (cropped_bounds.bottom > result.getHeight()) {
					cropped_bounds.bottom = result.getHeight();
				}
				if ((int) cropped_bounds.width() > 0 && (int) cropped_bounds.height() > 0) {
					if (cropped != null && !cropped.isRecycled()) {
						cropped.recycle();
					}
					cropped = Bitmap.createBitmap(result, (int) cropped_bounds.left, (int) cropped_bounds.top, (int) cropped_bounds.width(), (int) cropped_bounds.height());

					// context must be an ActivityAnimateCrop or this cast throws
					// ClassCastException; the file name is fixed, so each release overwrites the
					// previous crop.
					UtilsBellaLia.saveBitmapToPNG(cropped, new File(((ActivityAnimateCrop) context).Global().tempLibraryFolder, ".crop-temp.png"));
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Consumes every event even before a bitmap is set, so the view keeps receiving the rest
		// of a gesture.
		if (original == null) {
			return true;
		}

		float x = event.getX();
		float y = event.getY();

		// Actions other than down, move and up, such as cancel, are consumed without changing the
		// path.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		}
		return true;
	}
}
