/*
 * Square view that draws a stack of CanvasImageRon items, which are bitmaps or text, with later
 * list entries painted on top. Touches flow through three detectors and then its own switch. A
 * press picks the topmost image under the finger and a move drags it. Pinch and rotation change
 * the selected image through CanvasRonScaleListener and the rotation callbacks, and
 * CanvasRonMyGestureListener handles taps and flings. All of these share the list and the selected
 * index current. setActivity must run before addImage, because addImage uses the random generator
 * that setActivity creates.
 */
package tv.bellalia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.gallezo.ActivityAnimate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import tv.bellalia.Global;
import tv.bellalia.UtilsBellaLia;

@SuppressLint("ClickableViewAccessibility")
public class CanvasRon extends View implements
        RotationGestureDetector.OnRotationGestureListener {

    /**
     * Order is the z-order: index 0 is drawn first, and the last entry is drawn on top and found
     * first by getTarget.
     */
    public ArrayList<CanvasImageRon> list;
    public ActivityAnimate activity;

    public String TAG = "CanvasRon";
    /**
     * Touch mode: ACTION_DOWN sets DRAG and up events reset it to NONE. Only DRAG moves an image.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    /**
     * Static, so every CanvasRon shares these bounds. addImage overwrites MAX_ZOOM for each new
     * image.
     */
    static public float MIN_ZOOM = 0.3f;
    static public float MAX_ZOOM = 5.0f;
    private float scaleFactor = 1.f;

    Random rnd = null;
    Matrix matrix = null;

    Paint paintBorder = null;
    LinearGradient gradient = null;
    RectF borders = null;
    Path bordersPath = null;

    public Bitmap borderbitmap = null;

    /**
     * Position of the finger and of the selected image when the press started. Moves add their
     * offset to these values rather than stepping from the last move.
     */
    int mStartIndex = 0;
    int mMoveIndex = 0;
    float mStartX = 0;
    float mStartY = 0;
    float mStartTop = 0;
    float mStartLeft = 0;

    /**
     * Index into list of the selected image, or -1 for none. Each user checks it against
     * list.size() before reading.
     */
    int current = -1;
    boolean isInGesture = false;
    /**
     * The selected image's rotation when a rotation gesture began.
     */
    double mRotateStart = 0;

    /**
     * defStyle is dropped and the two-argument constructor does all setup.
     */
    public CanvasRon(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public CanvasRon(Context context, AttributeSet attrs) {
        super(context, attrs);

        // scaleDetector and rotationDetector are field initializers, which run right after
        // super(), so getContext() is already valid for them. mDetector is created here.
        mDetector = new GestureDetectorCompat(context,
                new CanvasRonMyGestureListener(this));
        matrix = new Matrix();
        list = new ArrayList<CanvasImageRon>();

        paintBorder = new Paint();
        paintBorder.setStrokeWidth(5f);
        paintBorder.setColor(0xff000000);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setAntiAlias(true);
        paintBorder.setDither(true);
        paintBorder.setStrokeJoin(Paint.Join.ROUND);
        paintBorder.setStrokeCap(Paint.Cap.ROUND);
        paintBorder.setPathEffect(new CornerPathEffect(2));

        borders = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to equal the measured width. For example, a width of 720 gives a 720 by
        // 720 view.
        int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes w as the new height as well, keeping the reported size square.
        super.onSizeChanged(w, w, oldw, oldh);
    }

    public void setActivity(ActivityAnimate activity) {
        this.activity = activity;
        // Seeds the generator with the current time, so start rotations differ between runs.
        rnd = new Random(new Date().getTime());
    }

    public void addImage(CanvasImageRon image, float x, boolean recycle) {
        // Caps zoom at three times the view size over the new image's size, on whichever axis is
        // tighter. For a 720x720 view and a 240x360 image this is min(9, 6) = 6. The cap applies
        // to every image until the next add.
        MAX_ZOOM = Math.min((3.0f * getWidth()) / image.width,
                (3.0f * getHeight()) / image.height);

        // The image enters at one tenth size, with a random rotation from 0 to 359, at the bottom
        // edge. It then animates to rotation 0 and full size.
        image.scaleReset = 1;
        image.scale = 0.1;
        image.rotation = rnd.nextInt(360);
        image.top = getHeight();
        // Scaling is about the image's center, so this places the shrunken image's visible left
        // edge at x: left + (1 - 0.1) * width / 2 = x.
        image.left = (int) (x - (1.f - image.scale) * image.width / 2.f);
        image.isRecyclable = recycle;
        image.animateRotation(0);
        image.animateScale(image.scaleReset);
        // With scaleReset 1 this reduces to centering the image. A 720 high view and a 360 high
        // image give a top of 180.
        image.animateTop((int) (getHeight() / 2
                - (1.f - image.scaleReset) * image.height / 2.f - image.scaleReset
                * image.height / 2f));
        image.animateLeft((int) (getWidth() / 2
                - (1.f - image.scaleReset) * image.width / 2.f - image.scaleReset
                * image.width / 2f));

        // Appended last, so the new image is drawn on top and wins hit tests.
        list.add(image);
        invalidate();
    }

    /**
     * Static, and filled once on the first draw of any instance. It is only logged here.
     */
    static public int[] location = null;

    /**
     * Forces a layout, then renders the view at twice its size into a new ARGB bitmap, so a 720
     * view gives 1440 by 1440. The caller owns the returned bitmap.
     */
    public Bitmap getBitmap() {
        layout(getLeft(), getTop(), getRight(), getBottom());
        Bitmap whole = Bitmap.createBitmap(getWidth() * 2, getHeight() * 2,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(whole);
        c.save();
        Matrix localMatrix = new Matrix();
        localMatrix.postScale(2, 2);
        c.setMatrix(localMatrix);
        draw(c);
        c.restore();

        return whole;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (location == null) {
            location = new int[2];
            this.getLocationOnScreen(location);
            Log.d(TAG, "location: " + location[0] + " " + location[1]);
        }
        super.onDraw(canvas);

        CanvasImageRon image;
        for (int i = 0; i < list.size(); i++) {
            image = list.get(i);
            if (image.text == null) {
                // A missing or recycled bitmap is reloaded from the library by path. An image
                // with neither a bitmap nor a path is skipped.
                if ((image.bitmap == null || image.bitmap.isRecycled())
                        && image.path != null) {
                    image.bitmap = UtilsBellaLia.getBitmapFromLibrary((Global) getContext().getApplicationContext(),
                            image.path);
                }

                if (image.bitmap != null) {
                    canvas.save();
                    // Order matters: rotate about the image's center (negated, so the on-screen
                    // turn is counterclockwise), scale about the same center, then translate. left
                    // and top therefore place the unscaled box, and the scaled image stays
                    // centered in it.
                    matrix.reset();
                    matrix.postRotate((float) -image.rotation, image.width / 2,
                            image.height / 2);
                    matrix.postScale((float) image.scale, (float) image.scale,
                            image.width / 2, image.height / 2);
                    matrix.postTranslate(image.left, image.top);
                    canvas.concat(matrix);

                    canvas.drawBitmap(image.bitmap, 0, 0, null);
                    // The image's hit test (contains) reads its own borders.
                    if (image.borders == null) {
                        image.borders = new Rect();
                    }
                    // Borders are in the image's local, unscaled coordinates and are filled only
                    // once the image has been drawn.
                    image.borders.set(0, 0, image.width, image.height);

                    canvas.restore();
                }

            } else {
                // Text items draw themselves onto the canvas.
                image.drawText(canvas, false);
            }

        }

    }

    /**
     * Logs every image's top, left, bottom and right, using top plus height times scale. The x and
     * y arguments are only logged.
     */
    public void showAllImagesBounds(float x, float y) {
        Log.i(TAG, "x = " + x + " || y = " + y);
        CanvasImageRon image;
        for (int i = 0; i < list.size(); i++) {
            image = list.get(i);
            Log.i(TAG, "image " + i + ": top " + image.top + " | left " + image.left
                    + " bottom " + (image.top + image.height * image.scale)
                    + " | right " + (image.left + image.width * image.scale));
        }
    }

    /**
     * Scans from the end so the topmost image under the point wins. Returns -1 when nothing is
     * hit. event is not read.
     */
    public int getTarget(float x, float y, MotionEvent event) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).contains(x, y))
                return i;
        }
        return -1;
    }

    public float getTouchX(MotionEvent event) {
            return event.getX();
    }

    public float getTouchY(MotionEvent event) {

            return event.getY();
    }

    private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(
            getContext(), new CanvasRonScaleListener(this));

    private RotationGestureDetector rotationDetector = new RotationGestureDetector(
            this);

    private GestureDetectorCompat mDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to all three detectors before the switch below, so gesture callbacks
        // run before this method updates mode or current.
        scaleDetector.onTouchEvent(event);
        rotationDetector.onTouchEvent(event);
        mDetector.onTouchEvent(event);

        float x = getTouchX(event);
        float y = getTouchY(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DRAG is set even when nothing is hit. Moves then change nothing, because current
                // is -1.
                mode = DRAG;
                mStartX = x;
                mStartY = y;
                current = getTarget(x, y, event);
                // The guard keeps an index from going past the end of the list.
                if(current!=-1 && list.size() > current)	{
                    CanvasImageRon image = list.get(current);
                    mStartTop = image.top;
                    mStartLeft = image.left;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a finger ends any drag and clears the flag set by long press or fling.
                if (mode != NONE) {
                    mode = NONE;
                    if (isInGesture) {
                        isInGesture = false;

                    }


                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // The offset is from the press point. With a press at (100,100), a start left
                    // of 50 and the finger at (130,90), left becomes 80 and top drops by 10.
                    float dx = x - mStartX;
                    float dy = y - mStartY;

                    if(current!=-1 && list.size() > current)	{
                        CanvasImageRon image = list.get(current);
                        image.top = (int)(mStartTop + dy);
                        image.left = (int)(mStartLeft + dx);
                        invalidate();
                    }
                }
                break;
        }

        // Returns true so the view keeps receiving the rest of the gesture's events.
        return true;
    }

    /**
     * Called by CanvasRonMyGestureListener after a qualifying fling, and does nothing when no
     * image is selected.
     */
    public void deleteImage(){
        if(current!=-1 && list.size() > current)	{
            CanvasImageRon image = list.get(current);
            // Removed at once: the image's delete animation works on a CanvasView's frame only.
            // Selection is cleared, so later gestures don't act on this image.
            list.remove(image);
            current = -1;
            invalidate();
        }
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
        if(current!=-1 && list.size() > current)	{
            CanvasImageRon image = list.get(current);
            // The detector's total angle is added to the starting rotation, so repeated callbacks
            // do not pile up turns.
            float angle = rotationDetector.getAngle();
            image.rotation = mRotateStart + angle;
            invalidate();
        }
    }

    @Override
    public void OnRotationBegin(RotationGestureDetector rotationDetector) {
        // Stores the starting rotation that OnRotation adds the gesture angle to.
        if(current!=-1 && list.size() > current)	{
            CanvasImageRon image = list.get(current);
            mRotateStart = image.rotation;

        }
    }


}
