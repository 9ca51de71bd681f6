/*
 * Shows sourceBitmap magnified around the point touchX, touchY over a translucent dark fill. It
 * only draws: callers set the bitmap and the touch point, and init disables the view.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CanvasPreview extends View {
	public static final String TAG = "CanvasPreview";
	
	private static final float ZOOM_LEVEL = 2f;
	/**
	 * Static, so all instances share it and it holds the width of the instance resized last.
	 */
	private static float width = 100;
	
	public Bitmap sourceBitmap = null;
	public Matrix matrix;
	public Matrix matrixInversed;
	public int offsetX, offsetY;
	public float fitScale;
	public CanvasCropping source = null;

	public float touchX = 0;
	public float touchY = 0;
	
	public Paint mPaint, mPaint2, mPaintDashed;
	
	private Context context;

	public CanvasPreview(Context context) {
        super(context);
        if(!isInEditMode()){
        	init(context);
        }
    }
	
	public CanvasPreview(Context context, AttributeSet attr) {
        super(context, attr);
        if(!isInEditMode()){
        	init(context);
	    }
    }
	
	public CanvasPreview(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        if(!isInEditMode()){
        	init(context);
        }
    }
	
	public void init(Context context){
		this.context = context;
		
        matrix = new Matrix();
        setEnabled(false);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		canvas.drawColor(0x44000000);
		if(!isInEditMode() && sourceBitmap != null) {
			// center the touch point and magnify around it
			matrix.reset();
			// Translate, then scale by 2: with width 100 and a touch at (300, 200), the offset is
			// (-275, -175), so the touch point lands at (50, 50), the centre of a square preview.
			matrix.postTranslate(-touchX + width/2f/ZOOM_LEVEL, -touchY + width/2f/ZOOM_LEVEL);
			matrix.postScale(ZOOM_LEVEL, ZOOM_LEVEL);
			canvas.drawBitmap(sourceBitmap, matrix, null);
		}
    }

}
