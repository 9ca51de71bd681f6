// Stand-in for RangeSeekBar (a widget not served as a jar): a bar with two thumbs that select a range between two numbers, and a playback marker.
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-thumb range bar with a playback marker: it keeps the selection and the marker as fractions
 * of the bar, and turns them into numbers only at the edges, through toNormalized and toValue.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        /** isDrag is true while a thumb is being moved and false when it is let go. */
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean isDrag);
    }

    private static final int NONE = 0;
    private static final int MIN = 1;
    private static final int MAX = 2;

    private T absoluteMin;
    private T absoluteMax;
    /** Selected range and playback marker as fractions 0..1 of the absolute range. */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private float currentThumb = 0f;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> listener;
    private int pressedThumb = NONE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        absoluteMin = absoluteMinValue;
        absoluteMax = absoluteMaxValue;
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        setFocusable(true);
    }

    /** A new absolute range selects all of it. */
    public void setAbsoluteMinValue(T value) {
        absoluteMin = value;
        normalizedMin = 0d;
        normalizedMax = 1d;
        invalidate();
    }

    public void setAbsoluteMaxValue(T value) {
        absoluteMax = value;
        normalizedMin = 0d;
        normalizedMax = 1d;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        normalizedMin = Math.min(toNormalized(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(toNormalized(value), normalizedMin);
        invalidate();
    }

    /** Moves the playback marker to the fraction (0..1) of the bar. */
    public void setCurrentThumb(float fraction) {
        currentThumb = Math.max(0f, Math.min(1f, fraction));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> l) {
        listener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(200, widthMeasureSpec);
        int height = resolveSize((int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawRect(toX(0), cy - lineHeight / 2, toX(1), cy + lineHeight / 2, paint);
        paint.setColor(0xFF33B5E5);
        canvas.drawRect(toX(normalizedMin), cy - lineHeight / 2, toX(normalizedMax), cy + lineHeight / 2, paint);
        paint.setColor(Color.RED);
        float marker = toX(currentThumb);
        canvas.drawRect(marker - lineHeight / 4, cy - thumbRadius, marker + lineHeight / 4, cy + thumbRadius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(toX(normalizedMin), cy, thumbRadius * (pressedThumb == MIN ? 1f : 0.8f), paint);
        canvas.drawCircle(toX(normalizedMax), cy, thumbRadius * (pressedThumb == MAX ? 1f : 0.8f), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = closestThumb(event.getX());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                moveThumb(event.getX());
                if (notifyWhileDragging) {
                    notifyListener(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NONE) {
                    moveThumb(event.getX());
                    if (notifyWhileDragging) {
                        notifyListener(true);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != NONE) {
                    moveThumb(event.getX());
                    pressedThumb = NONE;
                    setPressed(false);
                    notifyListener(false);
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }

    private int closestThumb(float x) {
        float minX = toX(normalizedMin);
        float maxX = toX(normalizedMax);
        if (minX == maxX) {
            return x < minX ? MIN : MAX;
        }
        return Math.abs(x - minX) <= Math.abs(x - maxX) ? MIN : MAX;
    }

    private void moveThumb(float x) {
        double value = xToNormalized(x);
        if (pressedThumb == MIN) {
            normalizedMin = Math.min(value, normalizedMax);
        } else if (pressedThumb == MAX) {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
    }

    private void notifyListener(boolean isDrag) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax), isDrag);
        }
    }

    private float toX(double normalized) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        return (float) (left + normalized * width);
    }

    private double xToNormalized(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - left) / width));
    }

    private double toNormalized(T value) {
        double min = absoluteMin.doubleValue();
        double range = absoluteMax.doubleValue() - min;
        return range <= 0 ? 0d : Math.max(0d, Math.min(1d, (value.doubleValue() - min) / range));
    }

    /** The whole number at the fraction of the absolute range (the app's bars are Integer ones). */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double v = absoluteMin.doubleValue() + normalized * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
        // Always builds an Integer, whatever T is; for example, range 0..10 at fraction 0.26 gives
        // 2.6, which rounds to 3. The library instead returns a value of the same number type as
        // the absolute minimum, so a Long or Double bar differs here.
        return (T) Integer.valueOf((int) Math.round(v));
    }
}
