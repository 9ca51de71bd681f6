/*
 * Draws a project's list of image and text objects and lets the user select, drag,
 * resize-and-rotate, delete and restack them by touch, while outside calls change the selected
 * object. Objects are painted in list order, so the last entry is topmost, and hit testing walks
 * the list backwards to match. The field current holds the index that edits apply to, and each
 * edit clones the object before and after the change, pushes an Operation onto projectCanvas and
 * then tells the activity. setActivity must run before addImage or any touch, since it creates the
 * random generator and handle bitmaps those paths use, and projectCanvas must be assigned before
 * the first draw.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Date;
import java.util.Random;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.gallezo.ActivityAnimate;
import tv.bellalia.gallezo.ProjectCanvas;

public class CanvasView extends View  implements RotationGestureDetector.OnRotationGestureListener {

    public String TAG = "CanvasRon";

    /**
     * Per-step amounts for the button edits in updateObject. Alpha moves in 0.05 steps within
     * 0..1, so 20 presses go from 0 to 1. Scale is multiplied or divided by 1.1, so one bigger and
     * one smaller press return to the start. Rotation is in degrees, as the drag math converts its
     * angles with Math.toDegrees, so each rotate press turns 10 degrees.
     */
    public static float ALPHA_DELTA = 0.05f;
    public static float SKEW_DELTA = 0.05f;
    public static float SCALE_DELTA = 1.1f;
    public static int ROTATE_DELTA = 10;

    /**
     * Values held in mode. ACTION_DOWN sets DRAG, the tap callbacks set SINGLETAP or DOUBLETAP,
     * and up events return it to NONE.
     */
    final static int NONE = 0;
    final static int DRAG = 1;
    final static int ZOOM = 2;
    final static int SINGLETAP = 3;
    final static int DOUBLETAP = 4;

    int mode = NONE;
    /**
     * Index of the object that was already selected before the latest tap; a single tap on that
     * same index clears the selection instead of selecting it again.
     */
    int currentSelection = -1;

    /**
     * updateObject takes the transform values below as its argument but records every one of them
     * as update; add, delete, top, down, change, move and update are the kinds stored on the
     * history stack.
     */
    public enum OperationMode {
        add, delete,
        top, down,
        change,
        move, update,
        bigger, smaller,
        rotate_left, rotate_right, rotate_reset,
        text_bigger, text_smaller,
        flip,
        biggerX ,smallerX ,biggerY ,smallerY , scaleXYReset,
        skewXLeft, skewXRight, skewYUp, skewYDown, skewReset,
        opacityAdd, opacityMinus, opacity100, opacity0
    }

    /**
     * One history record. before is null for add and after is null for delete; for top and down
     * both fields hold the same moved object. indexAfter is only set by the five-argument
     * constructor, which only moveCurrentObjectDown uses, and otherwise stays 0.
     */
    public static class Operation {
        public OperationMode mode;
        public CanvasImageRon before;
        public CanvasImageRon after;
        public int indexBefore;
        public int indexAfter;

        public Operation(OperationMode mode, CanvasImageRon before, CanvasImageRon after, int indexBefore) {
            this.mode = mode;
            this.before = before;
            this.after = after;
            this.indexBefore = indexBefore;
        }

        public Operation(OperationMode mode, CanvasImageRon before, CanvasImageRon after, int indexBefore, int indexAfter) {
            this.mode = mode;
            this.before = before;
            this.after = after;
            this.indexBefore = indexBefore;
            this.indexAfter = indexAfter;
        }
    }

    private float scaleFactor = 1.f;
    /**
     * Seeded with the current time in setActivity and null until then, so addImage needs
     * setActivity to have run first.
     */
    Random rnd = null;
    Matrix matrix = null;
    Paint paintDrawing = null;
    Paint paintBorder = null;
    LinearGradient gradient = null;

    android.graphics.Path bordersPath = null;

    /**
     * Static, so every instance shares it; the first onDraw of any instance fills it with the
     * view's screen position and later draws reuse it.
     */
    public static int[] location = null;

    public Bitmap borderbitmap = null;
    /**
     * These bitmaps are created in setActivity, scaled to a HANDLE_SIZE or ANIMATION_ICON_SIZE
     * square, and each Rect starts out empty.
     */
    public Bitmap handleResizeBitmap = null;
    public Rect handleResizeDst = null;
    public Bitmap handleTrashBitmap = null;
    public Rect handleTrashDst = null;

    public Bitmap transitionIconBitmap = null;
    public Rect transitionIconDst = null;

    public ActivityAnimate activity;

    private GestureDetectorCompat mDetector;

    /**
     * The scaleDetector and rotationDetector fields are built by their initializers after super
     * returns and before this body runs, so getContext is already set when they are created.
     */
    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDetector = new GestureDetectorCompat(context, new MyGestureListener());

        matrix = new Matrix();

        projectCanvas = null;

        paintDrawing = new Paint();

        // Border paint: a 5 px black anti-aliased stroke with round joins and caps and slightly
        // rounded corners.
        paintBorder = new Paint();
        paintBorder.setStrokeWidth(5f);
        paintBorder.setColor(Color.BLACK);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setAntiAlias(true);
        paintBorder.setDither(true);
        paintBorder.setStrokeJoin(Paint.Join.ROUND);
        paintBorder.setStrokeCap(Paint.Cap.ROUND);
        paintBorder.setPathEffect(new CornerPathEffect( 2 ));

    }

    /**
     * defStyle is ignored; construction is the same as the two-argument form.
     */
    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public void setActivity(ActivityAnimate _activity) {
        activity = _activity;
        rnd = new Random((new Date()).getTime());

        // Each resource is decoded, scaled, and the decoded original is recycled only when
        // scaleBitmap returned a different instance; if it returned the same one, recycling it
        // would destroy the bitmap being kept.
        Bitmap bitmapResize = BitmapFactory.decodeResource(activity.getResources(), R.drawable.resize_handle);
        handleResizeBitmap = UtilsBellaLia.scaleBitmap(bitmapResize, CanvasImageRon.HANDLE_SIZE, CanvasImageRon.HANDLE_SIZE);
        if (bitmapResize != handleResizeBitmap)
            bitmapResize.recycle();
        handleResizeDst = new Rect();

        Bitmap bitmapTrash = BitmapFactory.decodeResource(activity.getResources(), R.drawable.trash_handle );
        handleTrashBitmap = UtilsBellaLia.scaleBitmap(bitmapTrash, CanvasImageRon.HANDLE_SIZE, CanvasImageRon.HANDLE_SIZE );
        if( bitmapTrash != handleTrashBitmap ) {
            bitmapTrash.recycle();
        }
        handleTrashDst = new Rect();

        Bitmap bitmapTransition = BitmapFactory.decodeResource(activity.getResources(), R.drawable.auto_transition_highlight );
        transitionIconBitmap = UtilsBellaLia.scaleBitmap(bitmapTransition, CanvasImageRon.ANIMATION_ICON_SIZE, CanvasImageRon.ANIMATION_ICON_SIZE );
        if( bitmapTransition != transitionIconBitmap ) {
            bitmapTransition.recycle();
        }
        transitionIconDst = new Rect();
    }

    /**
     * Adds an object that flies in from the bottom edge: it starts at scale 0.1 with a random 0 to
     * 359 degree rotation and is animated to rotation 0, scale scaleReset and the view's center.
     * recycle is stored on the object as isRecyclable.
     */
    public void addImage(CanvasImageRon itemToAdded, float x, boolean recycle) {
        itemToAdded.scaleReset = 1;
        itemToAdded.scale = 0.1;
        itemToAdded.scaleX = 1f;
        itemToAdded.scaleY = 1f;

        itemToAdded.rotation = rnd.nextInt(360);
        itemToAdded.top = getHeight();
        // The x argument sets the start left. Example: x 400 and width 200 give 400 - 0.9 * 200 /
        // 2 = 310.
        itemToAdded.left = (int) (x - (1 - itemToAdded.scale) * itemToAdded.width / 2);
        itemToAdded.isRecyclable = recycle;

        itemToAdded.animateRotation(0.0);
        itemToAdded.animateScale(itemToAdded.scaleReset);

        // With scaleReset 1 the first term is zero and the target is half the view height minus
        // half the object height, e.g. a 1000 px view and a 400 px object give a top of 300; the
        // left target works the same way with widths.
        itemToAdded.animateTop( (int)(getHeight()/2 -  (1 - itemToAdded.scaleReset) * itemToAdded.height / 2 - itemToAdded.scaleReset * itemToAdded.height/2) );
        itemToAdded.animateLeft( (int) (getWidth()/2 - (1 - itemToAdded.scaleReset) * itemToAdded.width / 2 - itemToAdded.scaleReset * itemToAdded.width / 2) );

        // Appended last, so the new object draws over all others and is the first hit in
        // getTarget.
        projectCanvas.objectList.add(itemToAdded);

        // The record stores a clone, so the object's later moves leave it unchanged; size()-1 is
        // the index the object was just added at.
        projectCanvas.pushOperation(new Operation(OperationMode.add, null, (CanvasImageRon) itemToAdded.clone(), projectCanvas.objectList.size()-1));

        activity.onOperationsChange();
        invalidate();

        activity.currentCanvasUpdated();
    }

    /**
     * Renders the view at twice its size: layout reapplies the current bounds, and the 2x matrix
     * makes e.g. a 500 x 800 view fill a 1000 x 1600 bitmap. draw goes through onDraw, so the
     * objects are drawn with displayCanvas true.
     */
    public Bitmap getBitmap() {
        layout(getLeft(), getTop(), getRight(), getBottom());
        Bitmap bitmap = Bitmap.createBitmap(getWidth()*2, getHeight()*2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.save();
        Matrix matrix = new Matrix();
        matrix.postScale(2,2);
        canvas.setMatrix(matrix);
        draw(canvas);
        canvas.restore();
        return bitmap;
    }

    /**
     * Renders any given ProjectCanvas, not only the one on screen, at the view's current size over
     * a solid background color, with displayCanvas false. Bitmap.createBitmap throws when the
     * width or height is 0, as before the view is laid out.
     */
    public Bitmap drawToBitmap(ProjectCanvas theCanvas, int background)  {
        Bitmap myBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);

        canvas.drawColor(background);

        drawProjectCanvas(theCanvas, canvas, false);
        return myBitmap;
    }

    /**
     * Draws in list order, index 0 first, so later entries cover earlier ones. An entry with null
     * text is drawn as an image, any other as text. The application context is cast to Global for
     * image drawing.
     */
    public void drawProjectCanvas(ProjectCanvas theCanvas, Canvas canvas, boolean displayCanvas) {
        for (int i = 0; i < theCanvas.objectList.size(); i++) {
            CanvasImageRon ron = theCanvas.objectList.get(i);
            if( ron.text == null ) {
                ron.drawImage(canvas, (Global) getContext().getApplicationContext(), paintDrawing, displayCanvas);
            } else {
                ron.drawText(canvas, displayCanvas);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // In the layout editor there is no project or activity, so nothing is drawn.
        if( isInEditMode() ) {
            return ;
        }
        if (location == null) {
            location = new int[2];
            getLocationOnScreen(location);
            Log.d(TAG, "location: " + location[0] + " " + location[1]);
        }
        super.onDraw(canvas);

        drawProjectCanvas( projectCanvas, canvas, true );

    }

    public ProjectCanvas projectCanvas;

    /**
     * Logs each object's bounds as scaled by scale alone, bottom being top plus height times
     * scale; the touch point is only logged, not tested.
     */
    public void showAllImagesBounds( float touchX, float touchY ) {

        Log.i(TAG, "x = " + touchX + " || y = " + touchY);

        for (int i = 0; i < projectCanvas.objectList.size(); i++) {
            CanvasImageRon ron = projectCanvas.objectList.get(i);
            Log.i(TAG, "image " + i + ": top " + ron.top + " | left " + ron.left + " bottom " + (ron.top + ron.height * ron.scale) +" | right "+ (ron.left + ron.width * ron.scale));
        }
    }

    /**
     * Scans from the last entry down, so where objects overlap the topmost one wins; returns -1
     * when the point hits none.
     */
    public int getTarget( float touchX, float touchY, MotionEvent event ) {
        for (int i = projectCanvas.objectList.size()-1; i >=0; i--) {
            CanvasImageRon ron = projectCanvas.objectList.get(i);
            if (ron.contains(touchX, touchY)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * View-relative coordinates of the first pointer.
     */
    public float getTouchX(MotionEvent event) {
        return event.getX();
    }

    public float getTouchY(MotionEvent event) {
        return event.getY();
    }


    /**
     * State for a resize-handle drag, taken on ACTION_DOWN: the object's center and the touch's
     * distance and angle from it. Each later move compares the new distance and angle with these.
     */
    float centerX;
    float centerY;

    float newR;
    float newA;
    float newScale;
    float newRotation;

    float startX;
    float startY;
    float startR;
    float startA;
    float startScale;
    float startRotation;

    /**
     * Set by a long press and cleared when the gesture ends with an up event.
     */
    boolean isInGesture = false;

    /**
     * Snapshot of the touched object at ACTION_DOWN; it becomes the before side of the move or
     * update record on ACTION_UP.
     */
    CanvasImageRon dragObjectStart = null;

    double mRotateStart = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While the speed panel is showing, a touch only hides it and is consumed here, so no
        // detector or drag sees it.
        if( activity.change_speed_container.getVisibility() != GONE ){
            activity.hideChangeSpeedContainer( null );
            return true;
        }

        // All detectors get every event before the switch. The order matters: on a double tap's
        // second down, or a tap's up, the gesture callbacks have already changed mode and current
        // when the switch reads them.
        scaleDetector.onTouchEvent(event);
        rotationDetector.onTouchEvent(event);

        mDetector.onTouchEvent(event);
        // for double tap n scroll

        float x = getTouchX(event);
        float y = getTouchY(event);

        // getActionMasked strips the pointer index bits, so a second finger's lift matches
        // ACTION_POINTER_UP.
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN : {

                // onDoubleTap has just set DOUBLETAP during this same event, so no drag starts on
                // the second tap.
                if( mode == DOUBLETAP ) {
                    return  true;
                }
                mode = DRAG;
                mStartX = x;
                mStartY = y;

                // Set on every down, to -1 over empty space. onSingleTapUp later reads this index
                // through getCurrentObject, so its trash check tests the object under the finger.
                current = getTarget(x, y, event);

                activity.updateOperationButtonStates();

                // The size check keeps a stale index from reaching get.
                if( current != -1 && projectCanvas.objectList.size() > current ) {

                    activity.onOperationsChange();
                    CanvasImageRon ron =projectCanvas.objectList.get(current);

                    mStartTop = ron.top;
                    mStartLeft = ron.left;

                    mStartScale = ron.scale;
                    mStartRotation = ron.rotation;

                    dragObjectStart = (CanvasImageRon) ron.clone();

                    // Sets the handle flags that ACTION_MOVE reads to choose between moving the
                    // object and resizing it.
                    ron.checkIfTouchingHandles(x,y);

                    centerX = ron.left + ron.width / 2;
                    centerY = ron.top + ron.height / 2;
                    startX = mStartX;
                    startY = mStartY;
                    // Distance and angle from the center, e.g. touch (300, 400) with center (200,
                    // 400) gives startR 100 and startA 0 degrees.
                    startR = (float) Math.hypot(startX - centerX, startY - centerY);
                    startA = (float) Math.toDegrees(Math.atan2(startY - centerY, startX - centerX));
                    startScale = (float) mStartScale;
                    startRotation = (float) mStartRotation;

                }
            }
            break;


            // A tap reaches this point with mode already SINGLETAP from onSingleTapUp, so only a
            // drag that went past the tap slop still has DRAG and records an operation.
            case MotionEvent.ACTION_UP:

                if( mode == NONE ) {
                    return true;
                }

                if( mode == DRAG) {

                    // dragObjectStart is non-null only once some down has hit an object.
                    if( current != -1 && projectCanvas.objectList.size() > current && dragObjectStart != null ) {

                        currentSelection = current;

                        CanvasImageRon ron = projectCanvas.objectList.get(current);

                        // Plain moves are recorded as move, and handle drags that change scale and
                        // rotation as update.
                        if( !ron.isTouchingHandleResize ) {
                            projectCanvas.pushOperation(new Operation(OperationMode.move, dragObjectStart, (CanvasImageRon) ron.clone(), current));
                            activity.onOperationsChange();
                        } else {
                            projectCanvas.pushOperation(new Operation(OperationMode.update, dragObjectStart, (CanvasImageRon) ron.clone(), current));
                            activity.onOperationsChange();
                        }
                    }
                }
                mode = NONE;
                if( isInGesture ) {
                    isInGesture = false;
                }
                break;


            // Lifting a second finger ends the drag without recording it; the final ACTION_UP then
            // finds NONE and returns early.
            case MotionEvent.ACTION_POINTER_UP:
                if( mode == NONE ) {
                    return true;
                }

                mode = NONE;
                if( isInGesture ) {
                    isInGesture = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) {

                    if (current != -1 && projectCanvas.objectList.size() > current) {
                        // Offsets are measured from the down point and added to the saved start
                        // position, not to the last position, so rounding to int never
                        // accumulates.
                        float offsetX = x - mStartX;
                        float offsetY = y - mStartY;

                        CanvasImageRon ron = projectCanvas.objectList.get(current);

                        if (!ron.isTouchingHandleResize) {
                            ron.top = (int) (mStartTop + offsetY);
                            ron.left = (int) (mStartLeft + offsetX);
                            invalidate();
                            activity.currentCanvasUpdated();
                        } else {
                            // dragging the resize handle scales and rotates around the object's center
                            newR = (float) Math.hypot(event.getX() - centerX, event.getY() - centerY);
                            newA = (float) Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX));

                            // Scale follows the ratio of distances, e.g. startR 100, newR 150 and
                            // startScale 1 give 1.5. Rotation turns by the angle swept, so startA
                            // 0 and newA 30 give startRotation minus 30, and a flipped object
                            // turns the other way.
                            newScale = newR / startR * startScale;
                            if (!ron.flipped) {
                                newRotation = ((startA - newA) + startRotation);
                            } else {
                                newRotation = (-(startA - newA) + startRotation);
                            }

                            ron.scale = newScale;

                            // Text objects are scaled by the handle but keep their rotation.
                            if (ron.text == null) {
                                ron.rotation = newRotation;
                            }

                            invalidate();
                            activity.currentCanvasUpdated();
                            activity.updateCurrentObjectValues();
                        }
                    }
                }
                break;
        }

        return true;
    }


    int mStartIndex = 0;
    int mMoveIndex = 0;

    /**
     * Touch point and object position at ACTION_DOWN, plus the object's scale and rotation then,
     * which seed startScale and startRotation.
     */
    float mStartX = 0;
    float mStartY = 0;
    float mStartTop = 0;
    float mStartLeft = 0;

    double mStartScale = 0;
    double mStartRotation = 0;

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "MyGestureListener";

        private int swipe_Min_Distance = 100;
        private int swipe_Max_Distance = 400;
        private int swipe_Min_Velocity = 2000;

        /**
         * Returning true on down makes the detector keep tracking the gesture; without it the tap,
         * double-tap and long-press callbacks would not fire.
         */
        @Override
        public boolean onDown(MotionEvent event) {

            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return true;
        }

        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent event) {

            // Blocks the drag start in the ACTION_DOWN handling that follows in the same
            // onTouchEvent call.
            mode = DOUBLETAP;

            float x = getTouchX(event);
            float y = getTouchY(event);

            current = getTarget(x, y, event);

            if( current != -1 && projectCanvas.objectList.size() > current ) {

                // A double tap on an object raises it to the top of the stack.
                moveCurrentObjectToTop();
            }

            return true;
        }



        // event when single tap occurs
        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            // Keeps the following ACTION_UP handling from recording a move for a tap.
            mode = SINGLETAP;

            float x = getTouchX(event);
            float y = getTouchY(event);

            int targetImage = getTarget( x, y, event );

            CanvasImageRon currentObject = getCurrentObject();

            if( currentObject != null ) {
                currentObject.checkIfTouchingHandles(x, y);

                // A tap on the selected object's trash handle deletes it and skips the selection
                // logic below.
                if (currentObject.isTouchingHandleTrash) {
                    deleteImage();
                    return true;
                }
            }

            // Tapping the selected object again deselects it; tapping another selects it; tapping
            // empty space sets both indexes to -1.
            if( targetImage !=-1 && targetImage == currentSelection ) {
                resetCurrent();
            } else {
                current = targetImage;
                currentSelection = targetImage;
            }

            invalidate();
            return  true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            isInGesture = true;
        }
    }


    /**
     * Pinch and two-finger rotation events are fed to these detectors, but their callbacks here
     * change no object; resizing is done through the handle drag instead.
     */
    private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    private RotationGestureDetector rotationDetector =  new RotationGestureDetector(this);

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public boolean onScaleBegin(ScaleGestureDetector detector) {

            return true;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    @Override
    public void OnRotationBegin(RotationGestureDetector detector) {

    }

    @Override
    public void OnRotation(RotationGestureDetector detector) {

    }


    /**
     * The object stays in the list here; animateDelete is called and the record keeps a clone of
     * it as before with a null after. The selection is then cleared.
     */
    public void deleteImage() {
        if( current != -1 && projectCanvas.objectList.size() > current ) {
            CanvasImageRon ron =projectCanvas.objectList.get(current);
            CanvasImageRon before = (CanvasImageRon) ron.clone();
            ron.animateDelete();
            projectCanvas.pushOperation(new Operation(OperationMode.delete, before, null, current));
            activity.onOperationsChange();
            resetCurrent();
            invalidate();
            activity.currentCanvasUpdated();
        }
    }

    /**
     * Callers must pass a valid current; onDoubleTap checks it first. The selection is set even
     * when the object is already on top, in which case nothing is moved or recorded.
     */
    public void moveCurrentObjectToTop() {

        currentSelection = current;

        if( current != projectCanvas.objectList.size()-1 ) {

            CanvasImageRon movedObject = projectCanvas.objectList.get(current);
            projectCanvas.objectList.remove(movedObject);
            projectCanvas.objectList.add(movedObject);

            // Renumbers zindex to match list positions, e.g. [A, B, C] with current 0 becomes [B,
            // C, A] with A at zindex 2, current 2, and the record keeps the old index 0.
            for (int p = 0; p < projectCanvas.objectList.size(); p++) {
                CanvasImageRon ron = projectCanvas.objectList.get(p);
                ron.zindex = p;
            }

            int before = current;
            current = projectCanvas.objectList.size()-1;
            // The selection follows the object to its new index.
            currentSelection = current;
            movedObject.animateScaleUpAndBack();

            activity.updateOperationButtonStates();

            invalidate();
            activity.currentCanvasUpdated();

            projectCanvas.pushOperation(new Operation(OperationMode.top, movedObject, movedObject, before));

            activity.onOperationsChange();

        }
    }


    public void moveCurrentObjectDown() {

        currentSelection = current;

        // An object at index 0 cannot go lower.
        if( current != 0 ) {

            CanvasImageRon movedObject = projectCanvas.objectList.get(current);

            boolean isMove = false;
            int index = -1;
            // move below the nearest lower object that overlaps this one
            for( int i=current-1; i >=0; --i ) {
                CanvasImageRon tmp = projectCanvas.objectList.get(i);
                if( tmp.isOverlapWith(movedObject) ) {
                    projectCanvas.objectList.remove(movedObject);
                    projectCanvas.objectList.add(i, movedObject);
                    index = i;
                    isMove = true;
                    break;
                }
            }

            if( isMove ) {

                for (int p = 0; p < projectCanvas.objectList.size() - 1; p++) {
                    CanvasImageRon ron = projectCanvas.objectList.get(p);
                    ron.zindex = p;
                }

                int before = current;
                current = index;
                currentSelection = current;
                movedObject.animateScaleDownAndBack();

                activity.updateOperationButtonStates();

                invalidate();
                activity.currentCanvasUpdated();
                // Both the old and new indexes are stored, as the object may drop several places
                // at once.
                projectCanvas.pushOperation( new Operation( OperationMode.down, movedObject, movedObject, before, index ) );

                activity.onOperationsChange();
            }

        }
    }

    /**
     * Applies one step of the given transform to the selected object and records it as an update
     * with clones taken before and after. Any mode not handled below still redraws and records an
     * update with nothing changed.
     */
    public void updateObject( OperationMode mode ) {

        if( current != -1 && projectCanvas.objectList.size() > current) {

            CanvasImageRon ron = projectCanvas.objectList.get(current);
            CanvasImageRon before = (CanvasImageRon) ron.clone();

            if( mode == OperationMode.bigger ) {
                // A zero scale is treated as 1 before stepping, so the multiply or divide has a
                // non-zero base.
                if( ron.scale == 0 ) {
                    ron.scale = 1;
                }
                // Refuses growth past 3000 px on either axis, e.g. width 2800 at scale 1 would
                // become 3080, so it returns and records nothing; shrinking stops in the same way
                // below 10 px.
                if( ( ron.width * (ron.scale * SCALE_DELTA ) > 3000 || ron.height * (ron.scale * SCALE_DELTA ) > 3000 )) {
                    return ;
                }
                ron.scale *= SCALE_DELTA;

            } else if( mode == OperationMode.smaller ) {

                if( ron.scale == 0 ) {
                    ron.scale = 1;
                }
                if( ron.width * (ron.scale / SCALE_DELTA ) < 10 || ron.height * (ron.scale / SCALE_DELTA ) < 10 ) {
                    return ;
                }
                ron.scale /= SCALE_DELTA;


            } else if( mode == OperationMode.biggerX ) {

                if( ron.scaleX == 0 ) {
                    ron.scaleX = 1;
                }
                ron.scaleX *= SCALE_DELTA;

            } else if( mode == OperationMode.smallerX ) {
                if( ron.scaleX == 0 ) {
                    ron.scaleX = 1;
                }
                ron.scaleX /= SCALE_DELTA;
            }

            // A new if chain starts here, but since mode is a single value at most one branch of
            // both chains runs.
            if( mode == OperationMode.biggerY ) {
                if( ron.scaleY == 0 ) {
                    ron.scaleY = 1;
                }
                ron.scaleY *= SCALE_DELTA;

            } else if( mode == OperationMode.smallerY ) {
                if( ron.scaleY == 0 ) {
                    ron.scaleY = 1;
                }
                ron.scaleY /= SCALE_DELTA;

            } else if( mode == OperationMode.scaleXYReset ) {
                ron.scaleX = 1;
                ron.scaleY = 1;

            }  else if( mode == OperationMode.rotate_left ) {

                // A flipped object is mirrored, so the rotation sign is reversed to keep the
                // visible turn in the pressed direction.
                if( !ron.flipped) {
                    ron.rotation += ROTATE_DELTA;
                } else {
                    ron.rotation -= ROTATE_DELTA;
                }

            } else if( mode == OperationMode.rotate_right ) {
                if( !ron.flipped) {
                    ron.rotation -= ROTATE_DELTA;
                } else {
                    ron.rotation += ROTATE_DELTA;
                }
            } else if( mode == OperationMode.rotate_reset ) {
                ron.rotation = 0;
            } else if( mode == OperationMode.text_smaller ) {
                ron.scaleText /= SCALE_DELTA;
            } else if( mode == OperationMode.text_bigger ) {
                ron.scaleText *= SCALE_DELTA;
            }
            else if( mode == OperationMode.flip ) {
                ron.flipped = !ron.flipped;
            }

            else if( mode == OperationMode.skewXLeft ) {
                ron.skewX -= SKEW_DELTA;
            }
            else if( mode == OperationMode.skewXRight ) {
                ron.skewX += SKEW_DELTA;
            }

            else if( mode == OperationMode.skewYUp ) {
                ron.skewY -= SKEW_DELTA;
            }
            else if( mode == OperationMode.skewYDown ) {
                ron.skewY += SKEW_DELTA;
            }

            else if( mode == OperationMode.skewReset ) {
                ron.skewX = 0;
                ron.skewY = 0;
            }

            else if( mode == OperationMode.opacityAdd ) {
                // When the step passes a limit, alpha is clamped and the method returns before the
                // redraw and record, e.g. 0.98 plus 0.05 becomes 1.
                ron.alpha += ALPHA_DELTA;

                if( ron.alpha > 1 ) {
                    ron.alpha = 1;
                    return ;
                }
            }
            else if( mode == OperationMode.opacityMinus ) {
                ron.alpha -= ALPHA_DELTA;

                if( ron.alpha < 0 ) {
                    ron.alpha = 0;
                    return ;
                }
            } else if( mode == OperationMode.opacity100 ) {
                ron.alpha = 1;
            } else if( mode == OperationMode.opacity0 ) {
                ron.alpha = 0;
            }

            invalidate();
            activity.currentCanvasUpdated();
            activity.updateCurrentObjectValues();

            CanvasImageRon after = (CanvasImageRon) ron.clone();
            projectCanvas.pushOperation( new Operation( OperationMode.update, before, after, current ) );
            activity.onOperationsChange();
        }
    }

    /**
     * Swaps the selected object's content for the given bitmap and path and records a change with
     * clones taken before and after.
     */
    public void changeObject( Bitmap bitmap, String path ) {

        if( current != -1 && projectCanvas.objectList.size() > current) {

            CanvasImageRon ron = projectCanvas.objectList.get(current);
            CanvasImageRon before =(CanvasImageRon) ron.clone();
            ron.changeObject(bitmap, path);
            CanvasImageRon after = (CanvasImageRon) ron.clone();
            projectCanvas.pushOperation(new Operation(OperationMode.change, before, after, current));
            activity.onOperationsChange();
            invalidate();
            activity.currentCanvasUpdated();
        }
    }


    /**
     * The caller supplies the before snapshot; after is cloned here. The record uses current as
     * its index, which this method does not check.
     */
    public void changeText( CanvasImageRon before, CanvasImageRon after ) {
        projectCanvas.pushOperation( new Operation( OperationMode.change, before, (CanvasImageRon) after.clone(), current) );
        activity.onOperationsChange();
        invalidate();
        activity.currentCanvasUpdated();
    }

    /**
     * Returns null when nothing is selected or the index is out of range.
     */
    public CanvasImageRon getCurrentObject() {

        CanvasImageRon result = null;

        if( current != -1 && projectCanvas.objectList.size() > current) {
            result = projectCanvas.objectList.get(current);
        }
        return result;
    }


    /**
     * Like getCurrentObject, but also null when the selection is a text object.
     */
    public CanvasImageRon getCurrentImageObject() {
        CanvasImageRon result = null;

        if( current != -1 && projectCanvas.objectList.size() > current) {
            result = projectCanvas.objectList.get(current);

            if( result.text != null ){
                result = null;
            }
        }

        return result;
    }

    /**
     * Like getCurrentObject, but also null when the selection is an image object.
     */
    public CanvasImageRon getCurrentTextObject() {
        CanvasImageRon result = null;

        if( current != -1 && projectCanvas.objectList.size() > current) {
            result = projectCanvas.objectList.get(current);

            if( result.text == null ){
                result = null;
            }
        }

        return result;
    }

    /**
     * Index of the object that edits and gestures act on, -1 for none. Set by ACTION_DOWN, the tap
     * callbacks and the reorder methods.
     */
    public int current = -1;

    /**
     * Clears both indexes and lets the activity refresh its buttons for the empty selection.
     */
    public void resetCurrent() {
        current = -1;
        currentSelection = -1;
        activity.updateOperationButtonStates();
    }
}
