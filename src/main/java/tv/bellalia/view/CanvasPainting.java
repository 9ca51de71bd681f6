/*
 * Lets the user draw strokes and shapes with a finger over a background bitmap, then renders them
 * at the bitmap's own resolution. Touch events feed touch_start, touch_move and touch_up, which
 * build one Path per gesture in view coordinates and pair it with a copy of the current Paint in
 * two parallel lists. A fit matrix, computed after layout, scales the bitmap to fit the view and
 * centres it. onDraw composites through an offscreen bitmap, and drawToResultCanvas maps each path
 * back through the inverse matrix onto a layer the size of the bitmap. setDrawMode followed by
 * updatePaint chooses how gestures become geometry and how they are stroked.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import tv.bellalia.ActivityPaint;

public class CanvasPainting extends View {
	public static final String TAG = "CanvasPainting";
	
	//Paths
	public ArrayList<Path> mPaths;
	/**
	 * Parallel to mPaths: index i holds the paint for path i, so both lists must grow together.
	 */
	public ArrayList<Paint> mPathPaints;
	public Path mPath;
	public float fitScale;
	public int offsetX, offsetY;
	
	/**
	 * Maps bitmap coordinates to view coordinates; matrixInversed maps view coordinates back to
	 * bitmap coordinates.
	 */
	public Matrix matrix;
	public Matrix matrixInversed;
	
	/**
	 * View-sized layer that onDraw clears and recomposes on each frame; recreated in
	 * onSizeChanged.
	 */
	public Bitmap offscreenBitmap;
	public Canvas offscreenCanvas;
	public Bitmap originalBitmap;
	/**
	 * Bitmap-sized layer that receives the strokes in drawToResultCanvas; created in initBitmap.
	 */
	public Bitmap pathsBitmap;
	public Canvas pathsCanvas;
	
	public Paint mBitmapPaint;
	public Paint mPaint;
	
	DrawMode drawMode = DrawMode.free;
	RectF drawRectF = new RectF();
	
	public enum DrawMode { free, rectangle, oval, blocky, free_filled}
	public int paintColor = 0xFFFFFFFF;
	
	public int paintStrokeWidth = 12;

	/**
	 * When set, it is drawn under the strokes in onDraw through the fit matrix; initBitmap points
	 * it at the background bitmap.
	 */
	public Bitmap bitmapForErase = null;
	
	private Context context;	
	
	private static final float MINP = 0.25f;
	private static final float MAXP = 0.75f;
	private static final int BLOCKY_DEGREE_GAP = 30;

	/**
	 * Minimum finger travel in view pixels before touch_move extends the path; blocky mode also
	 * uses it as the grid cell size.
	 */
	public float TOUCH_TOLERANCE_DEFAULT = 4; 
	public float TOUCH_TOLERANCE = TOUCH_TOLERANCE_DEFAULT;
	
	public CanvasPainting(Context context) {
        super(context);
        if(!isInEditMode()){
        	init(context);
        }
    }
	
	public CanvasPainting(Context context, AttributeSet attr) {
        super(context, attr);
        if(!isInEditMode()){
        	init(context);
	    }
    }
	
	public CanvasPainting(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        if(!isInEditMode()){
        	init(context);
        }
    }
	
	
	
	public void init(Context context){
		this.context = context;
		
        matrix = new Matrix();
        matrixInversed = new Matrix();

        mPaths = new ArrayList<Path>();
        mPathPaints = new ArrayList<Paint>();
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(paintColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(paintStrokeWidth);
	}
	
	/**
	 * Rebuilds mPaint from paintColor, paintStrokeWidth and drawMode; call it after setDrawMode,
	 * since that only stores the mode. Blocky mode makes the stroke four times wider and sets the
	 * tolerance to the same value, so snapped segments line up as square blocks: width 12 gives
	 * 48-pixel strokes on a 48-pixel grid.
	 */
	public void updatePaint() {
        mPaint.setColor(paintColor);
        mPaint.setStrokeWidth(paintStrokeWidth);
        TOUCH_TOLERANCE = TOUCH_TOLERANCE_DEFAULT;
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);

        if(drawMode == DrawMode.rectangle || drawMode == DrawMode.oval){
        	mPaint.setStyle(Paint.Style.FILL);
        	mPaint.setStrokeCap(Paint.Cap.BUTT);
        } else
        if(drawMode == DrawMode.blocky){
        	mPaint.setStrokeWidth(paintStrokeWidth * 4);
        	TOUCH_TOLERANCE = paintStrokeWidth * 4;
        	mPaint.setStrokeJoin(Paint.Join.MITER);
        	mPaint.setStrokeCap(Paint.Cap.SQUARE);
        } else
        if(drawMode == DrawMode.free_filled){
        	mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
	}

	/**
	 * Takes backImg as the new background and recycles any previous background and stroke layer,
	 * so an earlier bitmap passed here cannot be drawn afterwards.
	 */
	public void initBitmap(Bitmap backImg){
		if(originalBitmap !=null && !originalBitmap.isRecycled()){
			originalBitmap.recycle();
		}
		if(pathsBitmap != null && !pathsBitmap.isRecycled()){
			pathsBitmap.recycle();
		}
		
        originalBitmap = backImg;
        pathsBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        pathsCanvas = new Canvas(pathsBitmap);
        
        
		// In this activity state the background is shown under the strokes on screen and is copied
		// into the stroke layer, so the result bitmap carries it even without the general-mode
		// background pass.
		if(context instanceof ActivityPaint){
			if(((ActivityPaint) context).Global().isGalleZo() && ((ActivityPaint) context).path!=null){
				bitmapForErase = originalBitmap;
				pathsCanvas.drawBitmap(originalBitmap, 0, 0, null);
			}
		}
		
        // compute the fit matrix once the view has been laid out
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {           
                   	
        	@Override
        	public void onGlobalLayout() {
        		// The listener removes itself, so the fit is computed once per initBitmap call,
        		// after layout has given the view its size.
        		removeOnGlobalLayoutListener(this);
        		prepareCanvasMatrixForScale();
        	}                   
        });
	
	}
	
	@SuppressWarnings("deprecation")
	public void removeOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
	    if (Build.VERSION.SDK_INT < 16) {
	        getViewTreeObserver().removeGlobalOnLayoutListener(listener);
	    } else {
	        getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	    }
	}
	
	/**
	 * Picks the largest scale that fits the whole bitmap in the view and centres it on the other
	 * axis. For a 1080x1920 view and a 540x540 bitmap, the width fit of 2 is below the height fit
	 * of about 3.56, so offsetY = (1920 - 1080) / 2 = 420. For a 1080x1200 view and a 1000x2000
	 * bitmap, the height fit of 0.6 is smaller, so offsetX = (1080 - 600) / 2 = 240.
	 */
	public void prepareCanvasMatrixForScale() {
		
		matrix.reset();
		
		//original scaleX * fitScale = width;
		fitScale = 1f * getWidth() / originalBitmap.getWidth();
		offsetX = 0;
		offsetY = (int)(getHeight() - fitScale * originalBitmap.getHeight()) / 2;
		
		if(fitScale > 1f * getHeight()/ originalBitmap.getHeight()){
			fitScale = 1f * getHeight()/ originalBitmap.getHeight();
			offsetX = (int)(getWidth() - fitScale * originalBitmap.getWidth()) / 2;
			offsetY = 0;
		} 
		
		Log.i(TAG, "fitScale: " + fitScale + ", offsetX: " + offsetX + ", offsetY: " + offsetY);
		
		// Scaling comes before translating, so the offsets are in view pixels; the inverse is
		// recomputed right away so that it matches the new matrix.
		matrix.postScale(fitScale, fitScale);    
		matrix.postTranslate(offsetX, offsetY);
		matrix.invert(matrixInversed);
		
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(offscreenBitmap !=null && !offscreenBitmap.isRecycled()){
			offscreenBitmap.recycle();
		}
		// Sized to the view rather than the bitmap, because onDraw composites in view coordinates.
		offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		offscreenCanvas = new Canvas(offscreenBitmap);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		if(!isInEditMode()){
			offscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			if(bitmapForErase!=null){
				offscreenCanvas.drawBitmap(bitmapForErase, matrix, null);
			}
            
			// Paths are stored in view coordinates, so they are drawn without the matrix.
			for (int i=0; i < mPaths.size(); i++) {
				mPaths.get(i).drawToCanvas(offscreenCanvas, mPathPaints.get(i));
			}
            
            canvas.drawBitmap(offscreenBitmap, 0, 0, null);
		}
    }
	
	/**
	 * Moves a coordinate to a multiple of TOUCH_TOLERANCE, rounding toward zero: 100 with a
	 * tolerance of 48 becomes 96.
	 */
	private float snapBlockyPointToGrid(float p) {
		return p - (p % TOUCH_TOLERANCE);
	}

    private void touch_start(float x, float y) {
    	if(drawMode == DrawMode.blocky){
    		x = snapBlockyPointToGrid(x);
    		y = snapBlockyPointToGrid(y);
    	}

        mPath = new Path();
        mPath.reset();
        mPath.moveTo(x, y);
        mPaths.add(mPath);
        // A copy, so later updatePaint calls do not restyle strokes already made.
        mPathPaints.add(new Paint(mPaint));
        
        mX = x;
        mY = y;
        mPath.mStartX = x;
        mPath.mStartY = y;

        ++mPath.countPoints;
    }
    
    float mXNew;
    float mYNew;
    
    private void touch_move(float x, float y) {
    	if(drawMode == DrawMode.blocky){
    		x = snapBlockyPointToGrid(x);
    		y = snapBlockyPointToGrid(y);
    	}
    	
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves shorter than the tolerance on both axes are ignored, so lines and shapes update
        // only after the finger has moved at least that far.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	    	if (drawMode == DrawMode.free || drawMode == DrawMode.free_filled) {
	        	// The previous point serves as the control point and the curve ends halfway to the
	        	// new one, which smooths the freehand line.
	        	mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
	        	mX = x;
	            mY = y;
	            ++mPath.countPoints;
	        	
	        }  else   if (drawMode == DrawMode.blocky) {
	            // mX and mY are not advanced here, so each move redraws one segment from the start
	            // point to the current snapped point rather than adding to a polyline.
	            mPath.reset();
	            mPath.moveTo(mX, mY);
	            mPath.lineTo(x, y);
	            ++mPath.countPoints;
	        }
	        else   if (drawMode == DrawMode.rectangle) {
	            // Rebuilt from the fixed start corner on each move, so the rectangle follows the
	            // finger like a rubber band.
	            mPath.reset();
	            mPath.moveTo(mX, mY);
	            drawRectF.set(mX, mY, x, y);
	            mPath.addRect(drawRectF, android.graphics.Path.Direction.CW);
	            ++mPath.countPoints;
	            
	        } else if (drawMode == DrawMode.oval) {
	            // The same rebuild as the rectangle, with an oval inscribed in the dragged box.
	            mPath.reset();
	            mPath.moveTo(mX, mY);
	            drawRectF.set(mX, mY, x, y);
	            mPath.addOval(drawRectF, android.graphics.Path.Direction.CW);
	            ++mPath.countPoints;
	            
	        }
    	}
    }
    
    private void touch_up() {
    	if(drawMode == DrawMode.free || drawMode == DrawMode.free_filled){
    		// The smoothed line ends at the last midpoint; this takes it on to the last point.
    		mPath.lineTo(mX, mY);
    	}
    	// Closing joins the last point back to the first, so FILL_AND_STROKE fills the enclosed
    	// area.
    	if(drawMode == DrawMode.free_filled){
    		mPath.close();
    	}
    	
    	if(context instanceof ActivityPaint){
    		((ActivityPaint)context).undoButton.setAlpha(1f);  
    	}
    }
    
    /**
     * Maps each path into bitmap coordinates and divides its stroke width by fitScale, so a
     * 12-pixel stroke at fitScale 2 becomes 6 bitmap pixels and keeps its on-screen size. It then
     * paints the path on pathsBitmap; the stored paints keep the reduced width. The returned
     * bitmap is new and sized to the background.
     */
    public Bitmap drawToResultCanvas() {
    	for (int i=0; i < mPaths.size(); i++) {
    		mPaths.get(i).transform(matrixInversed);
    		mPathPaints.get(i).setStrokeWidth(mPathPaints.get(i).getStrokeWidth() / fitScale);
    		mPaths.get(i).drawToCanvas(pathsCanvas, mPathPaints.get(i));
		}
    	
    	Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas resultCanvas = new Canvas(resultBitmap);

    	// draw original image to result only in general mode
    	if(context instanceof ActivityPaint){
    		if(((ActivityPaint) context).Global().isStopmotionInGeneral()){
    			resultCanvas.drawBitmap(originalBitmap, 0, 0, null);
    		}
    	}
    	
    	// draw paths image to result
    	resultCanvas.drawBitmap(pathsBitmap, 0, 0, null);
 	
    	return resultBitmap;
    }

    /**
     * Consumes each event so the view receives the rest of the gesture; ACTION_CANCEL leaves the
     * current path as it is.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
  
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
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }
	
	/**
	 * Start point of the current gesture: the free modes advance it after each accepted move,
	 * while the other modes keep it as a fixed anchor.
	 */
	private float mX, mY;
	
	public void setDrawMode(DrawMode mode){
		drawMode = mode;
	}
}
