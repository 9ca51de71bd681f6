// Stand-in for HoloColorPicker (com.larswerkman.holocolorpicker.ColorPicker): a hue wheel with a centre showing old and new colour; getColor combines the hue with the attached opacity, saturation and value bars.
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue wheel whose centre shows the old colour on the left half and the current colour on the
 * right; hue comes from the wheel, while the attached bars supply opacity, saturation and value,
 * and getColor combines them. The hue starts at 0 (red) and changes only when the wheel band is
 * touched. Unlike HoloColorPicker, this stub has no setColor and no colour-change listener, so
 * callers must read getColor after the user's input.
 */
public class ColorPicker extends View {

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF centre = new RectF();
    private float hue;
    private int oldColor = Color.RED;
    private OpacityBar opacityBar;
    private SaturationBar saturationBar;
    private ValueBar valueBar;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        wheelPaint.setStyle(Paint.Style.STROKE);
    }

    public void addOpacityBar(OpacityBar bar) {
        opacityBar = bar;
        bar.picker = this;
        changed();
    }

    public void addSaturationBar(SaturationBar bar) {
        saturationBar = bar;
        bar.picker = this;
        changed();
    }

    public void addValueBar(ValueBar bar) {
        valueBar = bar;
        bar.picker = this;
        changed();
    }

    public int getColor() {
        int alpha = opacityBar == null ? 255 : Math.round(opacityBar.value * 255f);
        return Color.HSVToColor(alpha, hsv());
    }

    public void setOldCenterColor(int color) {
        oldColor = color;
        invalidate();
    }

    /** Hue from the wheel, saturation and value from their bars (1 without a bar). */
    float[] hsv() {
        return new float[]{hue,
                saturationBar == null ? 1f : saturationBar.value,
                valueBar == null ? 1f : valueBar.value};
    }

    void changed() {
        invalidate();
        if (opacityBar != null) opacityBar.invalidate();
        if (saturationBar != null) saturationBar.invalidate();
        if (valueBar != null) valueBar.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = Math.round(300 * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float ring = radius * 0.12f;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        wheelPaint.setShader(new SweepGradient(cx, cy, hues, null));
        wheelPaint.setStrokeWidth(ring);
        float wheelRadius = radius - ring;
        canvas.drawCircle(cx, cy, wheelRadius, wheelPaint);

        double angle = Math.toRadians(hue);
        float px = cx + (float) (wheelRadius * Math.cos(angle));
        float py = cy + (float) (wheelRadius * Math.sin(angle));
        fillPaint.setColor(Color.WHITE);
        canvas.drawCircle(px, py, ring * 0.75f, fillPaint);
        fillPaint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        canvas.drawCircle(px, py, ring * 0.55f, fillPaint);

        float inner = wheelRadius * 0.55f;
        centre.set(cx - inner, cy - inner, cx + inner, cy + inner);
        fillPaint.setColor(oldColor);
        canvas.drawArc(centre, 90, 180, true, fillPaint);
        fillPaint.setColor(getColor());
        canvas.drawArc(centre, 270, 180, true, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the wheel band picks a hue.
                float radius = Math.min(getWidth(), getHeight()) / 2f;
                double distance = Math.hypot(dx, dy);
                if (distance < radius * 0.6f || distance > radius) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                float degrees = (float) Math.toDegrees(Math.atan2(dy, dx));
                hue = degrees < 0 ? degrees + 360f : degrees;
                changed();
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** A horizontal slider for one component of the picker's colour; value 0..1. */
    abstract static class Bar extends View {

        ColorPicker picker;
        float value = 1f;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bar(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** The colours at the left (value 0) and right (value 1) ends, for the picker's colour. */
        abstract int[] ends(float[] hsv);

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float density = getResources().getDisplayMetrics().density;
            setMeasuredDimension(resolveSize(Math.round(240 * density), widthMeasureSpec),
                    resolveSize(Math.round(40 * density), heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float half = getHeight() / 2f;
            float start = half, end = Math.max(getWidth() - half, half + 1);
            float[] hsv = picker != null ? picker.hsv() : new float[]{0f, 1f, 1f};
            int[] ends = ends(hsv);
            paint.setShader(new LinearGradient(start, 0, end, 0, ends[0], ends[1], Shader.TileMode.CLAMP));
            canvas.drawRect(start, half - half / 4f, end, half + half / 4f, paint);
            paint.setShader(null);
            float x = start + value * (end - start);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, half, half * 0.8f, paint);
            paint.setColor(picker != null ? picker.getColor() : ends[1]);
            canvas.drawCircle(x, half, half * 0.6f, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // fall through
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    float half = getHeight() / 2f;
                    float span = Math.max(getWidth() - 2 * half, 1);
                    value = Math.max(0f, Math.min(1f, (event.getX() - half) / span));
                    if (picker != null) {
                        picker.changed();
                    } else {
                        invalidate();
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
