/*
 * Represents one item on a drawing canvas: a bitmap image, or a text bubble when text is non-null,
 * which switches the transform, drawing, hit-test and delete paths. The position and transform
 * fields (top, left, rotation, scale, scaleX/scaleY, skew, flipped, alpha) are built into the
 * shared static matrix by setTransformedMatrix. drawImage and drawText apply that matrix to the
 * canvas, and contains and checkIfTouchingHandles invert it to bring touch points into local
 * coordinates. The draw methods fill borders, so hit tests return false until the object has been
 * drawn once. autoAnimate blends two snapshots by frame number, and the animate methods drive
 * setters that invalidate the owning CanvasView on each frame.
 */
package tv.bellalia.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.gallezo.UtilsGalleZo;

public class CanvasImageRon implements Serializable, Cloneable {

    private static final long serialVersionUID = 4473736891213216935L;
    public static final transient String TAG = "CanvasImageRon";
    public boolean isLocationReady = true;
    /**
     * Drawn handles and hit margins divide this by the object's final scale so they keep roughly
     * this size on screen whatever the zoom.
     */
    public final transient static int HANDLE_SIZE = 64; //handle size in px
    public final transient static int ANIMATION_ICON_SIZE = 100;
    /**
     * drawText multiplies this by scaleText; for example, scaleText 2 gives 110px text.
     */
    final transient float textSizeBase = 55f;

    //----- shared static stuffs
    public static Matrix matrix = null;
    /**
     * Every instance shares this matrix and point, so each conversion or draw overwrites them;
     * read mapPoint before the next call on any instance.
     */
    public static float mapPoint[] = null;

    /**
     * Not serialized; drawImage reloads it from path when it is null or recycled.
     */
    public transient Bitmap bitmap;
    /**
     * For images this is the bitmap size; for text, each drawText overwrites it with the text
     * layout size, which sets the rotation pivot and borders.
     */
    public int width, height, zindex;
    /**
     * Two objects created in the same millisecond get the same id, and equals then treats them as
     * one object.
     */
    public long objectIDonCanvas = -1; //unique id for every object added to canvas, taken from new Date().getTime()
    public String path = null;
    public int top, left;

    /**
     * Non-null selects text mode everywhere in this class.
     */
    public String text = null;
    /**
     * Filled from the nine-patch padding so the bubble border extends beyond the text on each
     * side.
     */
    transient Rect bubblePadding = null;
    transient SpannableStringBuilder textSpannable = null;
    transient DynamicLayout mTextLayout;
    /**
     * Both flags are set by checkIfTouchingHandles from the last mapped touch point.
     */
    public transient boolean isTouchingHandleResize = false;
    public transient boolean isTouchingHandleTrash = false;

    /**
     * alpha -1 means unset; drawImage and drawText turn any negative value into 1.
     */
    public double scale = 1f;
    /**
     * Multiplied into scale by getFinalScaleX/Y; values of zero or below count as 1.
     */
    public double scaleX = 1f, scaleY = 1f;
    /**
     * Starts at the centre and is only read as the pivot in setScaleFocus; setTransformedMatrix
     * pivots at width/2, height/2 instead.
     */
    public int scaleFocusX = 0, scaleFocusY = 0;
    /**
     * Half the canvas width times scale, with a minimum of 50, and used as the text layout wrap
     * width.
     */
    transient float bubbleWidth;
    public double scaleText = 1f;
    /**
     * Name of a drawable resource; drawText falls back to "bubble2" when it is null.
     */
    public String bubbleStyle = null;
    /**
     * drawText replaces 0 with Color.BLACK before drawing.
     */
    public int textColor = 0;
    /**
     * Set this to true to make the next drawText reload the bubble drawable from bubbleStyle.
     */
    public transient boolean toUpdateBubbleStyle = true;
    transient TextPaint mTextPaint;
    /**
     * When true, animateDelete drops the bitmap reference after removing the object from the list.
     */
    public boolean isRecyclable = false;
    public boolean flipped = false;
    public double scaleReset = 1f;
    /**
     * In degrees; it is negated when applied, so a positive value turns the object
     * counter-clockwise on screen.
     */
    public double rotation = 0f;
    /**
     * Skew only applies to images; text objects ignore it.
     */
    public float skewX = 0;
    public float skewY = 0;
    public float alpha = -1f;

    //----- transient drawing state
    transient Rect borders = null;

    /**
     * Holds borders grown by half a handle on the right, bottom and top, in local units, and is
     * rebuilt on each contains call.
     */
    transient Rect bordersIncludingHandle = null;
    /**
     * Built lazily by prepareDrawingStuffForBorderAndHandle, which needs canvasView.activity for
     * the colours.
     */
    transient Paint paintBorder = null, paintBorderTransition = null;
    transient Paint paintHandle = null;
    transient NinePatchDrawable bubble;
    public transient Uri uri = null;
    public transient CanvasView canvasView = null;

    //constructor
    public CanvasImageRon(Bitmap bitmap, int zindex, final int width, final int height, CanvasView canvasView, String path) {
        this.canvasView = canvasView;
        this.path = path;

        this.bitmap = bitmap;
        this.zindex = zindex;
        this.width = width;
        this.height = height;

        //-----
        if (matrix == null) {
            // Created by the first object built; afterwards every instance reuses it.
            matrix = new Matrix();
            mapPoint = new float[2];
        }

        // Places the scale focus at the bitmap centre; for example, a 400x300 bitmap gives
        // (200,150).
        scaleFocusX = this.width / 2;
        scaleFocusY = this.height / 2;
        objectIDonCanvas = new Date().getTime();
        isLocationReady = true;
    }

    /**
     * width and height stay 0 until the first drawText measures the layout, so hit tests before
     * that fail.
     */
    public CanvasImageRon(String text, CanvasView canvasView) {
        if (matrix == null) {
            matrix = new Matrix();
            mapPoint = new float[2];
        }
        scaleText = 1f;
        scale = 1f;
        scaleX = 1f;
        scaleY = 1f;
        objectIDonCanvas = new Date().getTime();
        this.canvasView = canvasView;
        this.text = text;
    }

    /**
     * clone copies objectIDonCanvas, so a clone equals its source until this gives it a new
     * timestamp id.
     */
    public void updateIDonCanvas() {
        objectIDonCanvas = new Date().getTime();
    }

    /* do the following 2 things:
    -- 1. calculate the percentage depending on total frame number and current frame number
    -- 2. use the percentage to create the result of from and to
    */
    public void autoAnimate(CanvasImageRon objectStart, CanvasImageRon objectEnd, final int startFrame, final int endFrame, final int currentFrame) {
        // Runs only for a non-empty frame range once currentFrame has reached startFrame. Example:
        // frames 10 to 20 at frame 15 give 0.5, so a top moving from 100 to 200 becomes 150.
        // Frames past endFrame give a ratio above 1 and carry on past the end values: at frame 25,
        // top is 250.
        if ((startFrame < endFrame) && (currentFrame >= startFrame)) {
            double percentage = 1.0 * (currentFrame - startFrame) / (endFrame - startFrame);
            top = objectStart.top + (int) (percentage * (objectEnd.top - objectStart.top));
            left = objectStart.left + (int) (percentage * (objectEnd.left - objectStart.left));
            rotation = objectStart.rotation + percentage * (objectEnd.rotation - objectStart.rotation);
            scale = objectStart.scale + percentage * (objectEnd.scale - objectStart.scale);
            scaleX = objectStart.scaleX + percentage * (objectEnd.scaleX - objectStart.scaleX);
            scaleY = objectStart.scaleY + percentage * (objectEnd.scaleY - objectStart.scaleY);
            skewX = objectStart.skewX + (float) (percentage * (objectEnd.skewX - objectStart.skewX));
            skewY = objectStart.skewY + (float) (percentage * (objectEnd.skewY - objectStart.skewY));
            scaleText = objectStart.scaleText + (float) (percentage * (objectEnd.scaleText - objectStart.scaleText));
            textColor = objectStart.textColor + (int) (percentage * (objectEnd.textColor - objectStart.textColor));
            alpha = objectStart.alpha + (float) (percentage * (objectEnd.alpha - objectStart.alpha));
        }

    }

    /**
     * Copies transform and style only; bitmap, text, width, height and id stay with this object.
     */
    public void copyLocationFrom(CanvasImageRon objectXYSource) {
        top = objectXYSource.top;
        left = objectXYSource.left;
        rotation = objectXYSource.rotation;
        scale = objectXYSource.scale;
        scaleX = objectXYSource.scaleX;
        scaleY = objectXYSource.scaleY;
        skewX = objectXYSource.skewX;
        skewY = objectXYSource.skewY;
        scaleText = objectXYSource.scaleText;
        flipped = objectXYSource.flipped;
        bubbleStyle = objectXYSource.bubbleStyle;
        textColor = objectXYSource.textColor;
        alpha = objectXYSource.alpha;
    }

    /**
     * Centres the unscaled box; for example, a 1080x1920 canvas and a 400x300 object give left 340
     * and top 810. Skew, flip and alpha are left unchanged.
     */
    public void setDefaultLocation(int canvasWidth, int canvasHeight) {
        top = canvasHeight / 2 - height / 2;
        left = canvasWidth / 2 - width / 2;
        rotation = 0;
        scale = 1;
        scaleX = 1;
        scaleY = 1;
    }

    public void changeObject(Bitmap bitmap, String path) {
        // Text objects ignore this call.
        if (text == null) {
            // Recycles the old bitmap before replacing it, so any other holder of the same bitmap
            // loses it too.
            if (this.bitmap != null && (!this.bitmap.isRecycled())) {
                this.bitmap.recycle();
            }
            // The new bitmap must be non-null because its size is read right away.
            this.bitmap = bitmap;
            width = this.bitmap.getWidth();
            height = this.bitmap.getHeight();
            scaleFocusX = width / 2;
            scaleFocusY = height / 2;
            isLocationReady = true;
            this.path = path;
        }
    }


    /**
     * get the new focus coordinates in the image object
     */
    public void setScaleFocus(float x, float y) {
        // Inverts a rotate, scale and translate matrix pivoting on the current focus to turn a
        // screen point into local coordinates, then stores that point as the new focus. Unlike
        // setTransformedMatrix, it ignores scaleX/scaleY, skew and flip.
        mapPoint[0] = x;
        mapPoint[1] = y;
        matrix.reset();
        matrix.postRotate(-(float) rotation, width / 2, height / 2);
        matrix.postScale((float) scale, (float) scale, scaleFocusX, scaleFocusY);
        matrix.postTranslate(left, top);
        matrix.invert(matrix);
        matrix.mapPoints(mapPoint);
        scaleFocusX = (int) mapPoint[0];
        scaleFocusY = (int) mapPoint[1];
    }

    /**
     * Leaves the local coordinates in the shared mapPoint rather than returning them.
     */
    public void convertXYtoLocalMapPoints(float x, float y) {
        if (mapPoint == null) {
            mapPoint = new float[2];
        }
        mapPoint[0] = x;
        mapPoint[1] = y;
        // The inverse must come from this object's current transform, so the matrix is rebuilt
        // before it is inverted.
        setTransformedMatrix(); //don't forget to create matrix
        matrix.invert(matrix);
        matrix.mapPoints(mapPoint);
    }

    public boolean contains(final float x, final float y) {
        boolean contain = false;
        convertXYtoLocalMapPoints(x, y);
        float xOriginal = mapPoint[0];
        float yOriginal = mapPoint[1];
        // borders is null until a draw call fills it, so an undrawn object never contains a point.
        if (getBorder() != null) {
            if (bordersIncludingHandle == null) {
                bordersIncludingHandle = new Rect();
            }
            bordersIncludingHandle.set(borders);
            // Half-handle margin in local units. For images it is divided by the final scale, so
            // at scale 2 the 32px margin becomes 16 local units. The text matrix has no scale, so
            // for text it is used as is.
            bordersIncludingHandle.right += HANDLE_SIZE / 2f / (text == null ? getFinalScaleX() : 1);
            bordersIncludingHandle.bottom += HANDLE_SIZE / 2f / (text == null ? getFinalScaleY() : 1);
            // Replaces the top edge rather than extending it, so for text the bubble's top padding
            // is swapped for the handle margin; the left edge keeps its original value.
            bordersIncludingHandle.top = (int) (-HANDLE_SIZE / 2f / (text == null ? getFinalScaleY() : 1));
            contain = bordersIncludingHandle.contains((int) xOriginal, (int) yOriginal);
        }
        return contain;
    }

    /**
     * Relies on bordersIncludingHandle from an earlier contains call and sets neither flag before
     * that. It uses scale alone, not the final scale, and the full HANDLE_SIZE. Example: right 432
     * at scale 2 means the resize hit zone starts at x 400.
     */
    public void checkIfTouchingHandles(float x, float y) {
        convertXYtoLocalMapPoints(x, y);
        float xOriginal = mapPoint[0];
        float yOriginal = mapPoint[1];

        isTouchingHandleResize = false;
        // Resize handle zone: the bottom-right corner of the extended borders.
        if (bordersIncludingHandle != null && xOriginal >= (bordersIncludingHandle.right - HANDLE_SIZE / (text == null ? scale : 1))
                && yOriginal >= (bordersIncludingHandle.bottom - HANDLE_SIZE / (text == null ? scale : 1))) {
            isTouchingHandleResize = true;
        }

        isTouchingHandleTrash = false;
        // Trash handle zone: the top-right corner, measured from the extended top.
        if (bordersIncludingHandle != null && xOriginal >= (bordersIncludingHandle.right - HANDLE_SIZE / (text == null ? scale : 1)) && yOriginal <= (HANDLE_SIZE / (text == null ? scale : 1) + bordersIncludingHandle.top)) {
            isTouchingHandleTrash = true;
        }

    }

    public void updateByHandle(double scaleXOld, double scaleYOld, float oldX, float oldY) {
        Log.i(TAG, "updateByHandle new scale: " + scale);
    }

    /**
     * Maps each border through its own object's matrix into canvas space and tests the resulting
     * axis-aligned boxes, so a rotated object is compared by its bounding box. Both objects must
     * have been drawn so their borders exist.
     */
    public boolean isOverlapWith(CanvasImageRon other) {
        Rect borderTarget = getBorder();
        Rect borderOverlappingTarget = other.getBorder();

        RectF rectTarget = new RectF(borderTarget);
        RectF rectOverlappingTarget = new RectF(borderOverlappingTarget);

        setTransformedMatrix();
        matrix.mapRect(rectTarget);
        other.setTransformedMatrix();
        matrix.mapRect(rectOverlappingTarget);

        return rectTarget.intersect(rectOverlappingTarget);
    }

    public Rect getBorder() {
        return borders;
    }

    /**
     * Example: scale 1.5 and scaleX 2 give 3; with scaleX 0 the result is 1.5.
     */
    public float getFinalScaleX() {
        return (float) (scale * (scaleX > 0 ? scaleX : 1));
    }

    public float getFinalScaleY() {
        return (float) (scale * (scaleY > 0 ? scaleY : 1));
    }

    /**
     * Builds the image transform in this order: skew, scale about the centre, rotate about the
     * centre, then translate to left/top. The steps are applied after one another, so changing
     * their order moves the pivots.
     */
    public void setTransformedMatrix() {
        if (matrix == null) {
            matrix = new Matrix();
        }
        matrix.reset();
        if (text == null) {
            if (skewX != 0 || skewY != 0) {
                matrix.postSkew(skewX, skewY);
            }
            matrix.postScale(getFinalScaleX(), getFinalScaleY(), width / 2, height / 2);
            matrix.postRotate(-(float) rotation, width / 2, height / 2);
            matrix.postTranslate(left, top);
            if (flipped) {
                // Mirroring x about 0 and then shifting by 2*left+width reflects the object about
                // its own vertical centre line; a point at left lands at left+width.
                matrix.postScale(-1, 1);
                matrix.postTranslate(left * 2 + width, 0);
            }

        } else {
            // Text gets no scale here because scale and scaleText already set the wrap width and
            // font size in drawText.
            matrix.postRotate(-(float) rotation, width / 2, height / 2);
            matrix.postTranslate(left, top);
            if (flipped) {
                matrix.postScale(-1, 1);
                matrix.postTranslate(left * 2 + width, 0);
            }
        }
    }

    //animations
    public void setLeft(int left) {
        // ObjectAnimator finds this setter by the property name "left"; invalidate redraws the
        // view on each animation frame.
        this.left = left;
        if (canvasView != null) {
            canvasView.invalidate();
        }
    }

    public void animateLeft(int left) {
        // Animates over 250ms from the current value to the target.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "left", this.left, left);
        animator.setDuration(250);
        animator.start();
    }

    public void setTop(int top) {
        this.top = top;
        if (canvasView != null) {
            canvasView.invalidate();
        }
    }

    public void animateTop(int top) {
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "top", this.top, top);
        animator.setDuration(250);
        animator.start();
    }

    /**
     * Takes a float because ObjectAnimator.ofFloat("scale") looks for a float setter, even though
     * the field is a double.
     */
    public void setScale(float scale) {
        this.scale = scale;
        if (canvasView != null) {
            canvasView.invalidate();
        }
    }

    public void animateScale(double scale) {
        // The double values are narrowed to floats so they match the setScale(float) setter.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scale", (float) this.scale, (float) scale);
        animator.setDuration(250);
        animator.start();
    }

    public void setScaleText(float scale) {
        this.scaleText = scale;
        if (canvasView != null) {
            canvasView.invalidate();
        }
    }

    public void animateScaleText(double scale) {
        // Drives setScaleText, which changes the font size and so reflows the text bubble.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scaleText", (float) this.scaleText, (float) scale);
        animator.setDuration(250);
        animator.start();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        if (canvasView != null) {
            canvasView.invalidate();
        }
    }

    public void animateRotation(double rotation) {
        // Drives setRotation in degrees; the sign is applied later in setTransformedMatrix and
        // drawText.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "rotation", (float) this.rotation, (float) rotation);
        animator.setDuration(250);
        animator.start();
    }

    public void animateJumpOutOfGrid() {
        // Three keyframes: grows to 1.2x and returns to the starting scale.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scale", (float) this.scale, 1.2f * (float) this.scale, (float) this.scale);
        animator.setDuration(300);
        animator.start();
    }

    public void animateJumpIntoGrid() {
        // Dips to 0.8x and back in 150ms, half the time of the other bounce animations.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scale", (float) this.scale, 0.8f * (float) this.scale, (float) this.scale);
        animator.setDuration(150);
        animator.start();
    }

    public void animateScaleUpAndBack() {
        // Same 1.2x grow-and-return keyframes and 300ms length as animateJumpOutOfGrid.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scale", (float) this.scale, 1.2f * (float) this.scale, (float) this.scale);
        animator.setDuration(300);
        animator.start();
    }

    public void animateScaleDownAndBack() {
        // Dips to 0.8x and back over 300ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scale", (float) this.scale, 0.8f * (float) this.scale, (float) this.scale);
        animator.setDuration(300);
        animator.start();
    }

    public void animateDelete() {
        // Images shrink scale to 0 and text shrinks scaleText to 0; only when the animation ends
        // is the object removed from the project's list. Removal uses equals, so it matches by id.
        if (text == null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scale", (float) this.scale, 0f);
            animator.setDuration(250);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    canvasView.projectCanvas.objectList.remove(CanvasImageRon.this);
                    canvasView.invalidate();
                    if (isRecyclable) {
                        // Drops only the reference here; the bitmap itself is not recycled.
                        bitmap = null;
                    }
                }
            });
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scaleText", (float) this.scaleText, 0f);
            animator.setDuration(250);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    canvasView.projectCanvas.objectList.remove(CanvasImageRon.this);
                    canvasView.invalidate();
                }
            });
            animator.start();
        }
    }

    public void drawText(Canvas canvas, boolean isOrigin) {
        // Fills in the defaults before the first draw: black colour, a base-size paint and full
        // opacity.
        if (textColor == 0) {
            textColor = Color.BLACK;
        }
        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
            mTextPaint.setTextSize(textSizeBase);
            mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }
        if (alpha < 0) {
            alpha = 1f;
        }
        mTextPaint.setColor(textColor);
        mTextPaint.setTextSize((float) (textSizeBase * scaleText));
        mTextPaint.setAlpha((int) (alpha * 255));

        // Example: a 1080px-wide canvas at scale 0.5 gives 270; at scale 0.05 it gives 27, which
        // is raised to 50.
        bubbleWidth = (canvas.getWidth() / 2);
        bubbleWidth = (float) (scale * bubbleWidth);
        if (bubbleWidth < 50) { //in case too small, too hard to control, min is 50px
            bubbleWidth = 50;
        }

        // Reuses the same spannable so the existing DynamicLayout, which observes it, reflows when
        // the text changes.
        if (textSpannable == null) {
            textSpannable = new SpannableStringBuilder(text);
        } else {
            try {
                textSpannable.clear();
                textSpannable.append(text);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // The layout is rebuilt only when the wrap width changes, or on the first draw.
        if (mTextLayout == null) {
            mTextLayout = new DynamicLayout(textSpannable, mTextPaint, (int) (bubbleWidth),
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        } else if ((int) (bubbleWidth) > mTextLayout.getWidth()) {
            mTextLayout = new DynamicLayout(textSpannable, mTextPaint, (int) (bubbleWidth),
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        } else if ((int) (bubbleWidth) < mTextLayout.getWidth()) {
            mTextLayout = new DynamicLayout(textSpannable, mTextPaint, (int) (bubbleWidth),
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }

        // The layout size becomes the object size used by pivots, borders and hit tests.
        width = mTextLayout.getWidth();
        height = mTextLayout.getHeight();

        if (bubbleStyle == null) {
            bubbleStyle = "bubble2";
            toUpdateBubbleStyle = true;
        }
        if (bubble == null || toUpdateBubbleStyle) {
            // Looks up the drawable by resource name; the loaded drawable is cast to
            // NinePatchDrawable.
            int id = canvasView.activity.getResources().getIdentifier(bubbleStyle, "drawable", canvasView.activity.getPackageName());
            bubble = (NinePatchDrawable) ContextCompat.getDrawable(canvasView.activity, id);
            toUpdateBubbleStyle = false;
        }

        if (borders == null) {
            borders = new Rect(); //left, top, right, bottom
            bubblePadding = new Rect();
        }

        bubble.getPadding(bubblePadding);

        // The border starts at negative padding so the text at (0,0) sits inside the bubble's
        // content area.
        borders.set(-bubblePadding.left,
                -bubblePadding.top,
                width + bubblePadding.right,
                height + bubblePadding.bottom);

        bubble.setBounds(borders);
        bubble.setAlpha((int) (alpha * 255));
        // First pass: the bubble, highlight and handles are drawn under the full object matrix.
        canvas.save();
        setTransformedMatrix(); //don't forget to create matrix
        canvas.concat(matrix);
        bubble.draw(canvas);

        prepareDrawingStuffForBorderAndHandle();

        // Marks this object as the auto-animation start object once the current canvas index has
        // reached the animation's first frame.
        if (canvasView.activity.animationFrameStart >= 0 && canvasView.activity.currentCanvas >= canvasView.activity.animationFrameStart && canvasView.activity.autoAnimateObjectStart.objectIDonCanvas == objectIDonCanvas) {
            if (isOrigin) {
                canvas.drawRect(borders, paintBorderTransition);
                canvas.drawBitmap(canvasView.transitionIconBitmap, (borders.left + borders.right) / 2 - ANIMATION_ICON_SIZE / 2, borders.top - ANIMATION_ICON_SIZE / 2, paintBorderTransition);
            }
        }

        if (canvasView.getCurrentObject() == this) {
            if (isOrigin) {
                canvas.drawRect(borders, paintBorder);
                // Handles appear only when the border is larger than a handle, and they keep a
                // fixed size because the text matrix is not scaled.
                if (borders.right > HANDLE_SIZE && borders.bottom > HANDLE_SIZE) {
                    canvas.drawBitmap(canvasView.handleResizeBitmap, borders.right - HANDLE_SIZE / 2, borders.bottom - HANDLE_SIZE / 2, paintHandle);
                    canvas.drawBitmap(canvasView.handleTrashBitmap, borders.right - HANDLE_SIZE / 2, borders.top - HANDLE_SIZE / 2, paintHandle);
                }
            }
        }
        canvas.restore();

        // Second pass draws the text without mirroring so it never reads backwards. When flipped,
        // the rotation sign is inverted to match the mirrored bubble's angle.
        canvas.save();
        //reset the matrix for drawing the text itself
        matrix.reset();
        if (!flipped) {
            matrix.postRotate(-(float) rotation, width / 2, height / 2);
        } else {
            matrix.postRotate((float) rotation, width / 2, height / 2);
        }
        matrix.postTranslate(left, top);
        canvas.concat(matrix);
        try {
            mTextLayout.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restore();

    }

    /**
     * Each paint is created once and then reused.
     */
    private void prepareDrawingStuffForBorderAndHandle() {
        if (paintBorder == null) {
            paintBorder = new Paint();
            paintBorder.setStyle(Paint.Style.FILL);
            paintBorder.setColor(ContextCompat.getColor(canvasView.activity, R.color.gallezo_object_highlight_color));
        }
        if (paintBorderTransition == null) {
            paintBorderTransition = new Paint();
            paintBorderTransition.setStyle(Paint.Style.FILL);
            paintBorderTransition.setColor(ContextCompat.getColor(canvasView.activity, R.color.gallezo_object_highlight_transition_color));
        }
        if (paintHandle == null) {
            paintHandle = new Paint();
            paintHandle.setStyle(Paint.Style.FILL);
            paintHandle.setColor(ContextCompat.getColor(canvasView.activity, R.color.gallezo_object_handle_color));
        }
    }

    /**
     * draw bitmap based objects
     */
    public void drawImage(Canvas globalCanvas, Global global, Paint globalPaint, boolean isOrigin) {
        // Reloads from the library when the bitmap was recycled or not deserialized; without a
        // path, nothing is drawn.
        if (bitmap == null || bitmap.isRecycled()) {
            if (path != null) {
                bitmap = UtilsGalleZo.getBitmapFromLibrary(global, path);
            }
        }

        if (alpha < 0) {
            alpha = 1f;
        }
        // Non-positive scales are reset to 1 because the final scales divide the handle sizes, and
        // a zero scale would leave the matrix non-invertible.
        if (scale <= 0) {
            scale = 1f;
        }
        if (scaleX <= 0) {
            scaleX = 1f;
        }
        if (scaleY <= 0) {
            scaleY = 1f;
        }

        // Without a bitmap, borders keeps its old value or stays null.
        if (bitmap != null) {
            globalCanvas.save();
            setTransformedMatrix();
            globalCanvas.concat(matrix);
            globalPaint.setAlpha((int) (alpha * 255));
            globalCanvas.drawBitmap(bitmap, 0, 0, globalPaint);

            if (borders == null) {
                borders = new Rect(); //left, top, right, bottom
            }

            // Borders are in unscaled local bitmap units; the canvas matrix scales them when
            // drawn.
            borders.left = 0;
            borders.top = 0;
            borders.right = width;
            borders.bottom = height;

            prepareDrawingStuffForBorderAndHandle();

            if (canvasView.activity.animationFrameStart >= 0 && canvasView.activity.currentCanvas >= canvasView.activity.animationFrameStart && canvasView.activity.autoAnimateObjectStart.objectIDonCanvas == objectIDonCanvas) {
                if (isOrigin) {
                    globalCanvas.drawRect(borders, paintBorderTransition);
                    // Centres the icon on the top edge, with its size divided by the final scale
                    // so it shows at about 100px on screen; at scale 2 it spans 50 local units.
                    canvasView.transitionIconDst.set((int) (borders.right / 2 - ANIMATION_ICON_SIZE / 2 / getFinalScaleX()), (int) ((-ANIMATION_ICON_SIZE / 2) / getFinalScaleY()), (int) (borders.right / 2 + ANIMATION_ICON_SIZE / 2 / getFinalScaleX()), (int) (ANIMATION_ICON_SIZE / 2 / getFinalScaleY()));
                    globalCanvas.drawBitmap(canvasView.transitionIconBitmap, null, canvasView.transitionIconDst, paintBorderTransition);
                }
            }

            if (canvasView.getCurrentObject() == this) {
                if (isOrigin) {
                    globalCanvas.drawRect(borders, paintBorder);
                    // The check is done in local units, so handles show only when the unscaled
                    // bitmap is larger than 64px on both sides.
                    if (borders.right > (HANDLE_SIZE + 0) && borders.bottom > (HANDLE_SIZE + 0)) {
                        // Resize handle centred on the bottom-right corner; the trash handle below
                        // is centred on the top-right corner.
                        canvasView.handleResizeDst.set((int) (borders.right - (HANDLE_SIZE / 2) / getFinalScaleX()), (int) (borders.bottom - (HANDLE_SIZE / 2) / getFinalScaleY()), (int) (borders.right + (HANDLE_SIZE / 2) / getFinalScaleX()), (int) (borders.bottom + (HANDLE_SIZE / 2) / getFinalScaleY()));
                        globalCanvas.drawBitmap(canvasView.handleResizeBitmap, null, canvasView.handleResizeDst, paintHandle);
                        canvasView.handleTrashDst.set((int) (borders.right - (HANDLE_SIZE / 2) / getFinalScaleX()), (int) (-(HANDLE_SIZE / 2) / getFinalScaleY()), (int) (borders.right + (HANDLE_SIZE / 2) / getFinalScaleX()), (int) ((HANDLE_SIZE / 2) / getFinalScaleY()));
                        globalCanvas.drawBitmap(canvasView.handleTrashBitmap, null, canvasView.handleTrashDst, paintHandle);
                    }
                }
            }

            globalCanvas.restore();
        }
    }

    @Override
    public boolean equals(Object object) {
        // Equality depends only on objectIDonCanvas; content is not compared.
        boolean result = false;
        if (object != null && object instanceof CanvasImageRon) {
            result = this.objectIDonCanvas == ((CanvasImageRon) object).objectIDonCanvas;
        }
        return result;
    }

    @Override
    public Object clone() {
        Object result = null;
        try {
            // Object.clone copies each field, so the copy shares the bitmap, paints, layout and
            // borders, and keeps the same id.
            result = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;

    }

    @Override
    public String toString() {
        // Text-only fields are appended only for text objects.
        return "=====> id-" + objectIDonCanvas + " ||||||\npath " + path + ", top: " + top + ", left: " + left + ", width: " + width + ", height: " + height + ", alpha: " + alpha + ", rotation: " +
                rotation + ", scale: " + scale + ", scaleX: " + scaleX + ", scaleY: " + scaleY + (text != null ? (", scaleText: " + scaleText) : "") +
                (text != null ? ("\ntext: " + text) : "") + (text != null ? (", bubbleStyle: " + bubbleStyle) : "");
    }

    /**
     * Scales the object's centre about the canvas origin and multiplies both scales; width and
     * height stay the same. Example: top 100, height 200 and scaleUp 2 move the centre from 200 to
     * 400, giving top 300.
     */
    public void fitObjectForScreen(float scaleUp) {
        top = (int) ((top + height / 2) * scaleUp - height / 2);
        left = (int) ((left + width / 2) * scaleUp - width / 2);
        scale *= scaleUp;
        scaleText *= scaleUp;
    }

}
