/*
 * Draws a rounded colour bar with a ring-shaped slider and turns slider positions into colours. On
 * its own it blends white to a base colour to black. Once paired through setBrightnessGradientView
 * it becomes a hue bar that drives the paired view: touches, setColor and the pairing itself push
 * the hue colour into the paired bar through setBaseColor or setColor. Each bar reports its own
 * colour to its own listener. mPosition, from 0 to 1 along the bar, is the state every method
 * reads or writes.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal colour bar with a slider. By default it runs white → base colour → black
 * (brightness); given a brightness view (setBrightnessGradientView) it is a hue bar instead and
 * sets that view's base colour.
 */
public class GradientView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(GradientView view, int color);
    }

    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    private GradientView mBrightnessView;
    private OnColorChangedListener mListener;
    private int mBaseColor = Color.RED;
    private float mPosition = 0.5f;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBar = new RectF();

    public GradientView(Context context) {
        this(context, null);
    }

    public GradientView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setColor(Color.WHITE);
        mThumbPaint.setStrokeWidth(4);
    }

    public void setBrightnessGradientView(GradientView view) {
        mBrightnessView = view;
        // Resets the slider to the left end, hue 0, and hands that colour to the paired bar as its
        // base.
        mPosition = 0f;
        if (view != null)
            view.setBaseColor(getColor());
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Moves the slider(s) to show color and reports it.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (mBrightnessView != null) {
            // Hue maps linearly onto the bar; e.g. hue 120 gives position 1/3. The paired bar then
            // places its own slider from the full colour.
            mPosition = hsv[0] / 360f;
            invalidate();
            if (mListener != null)
                mListener.onColorChanged(this, getColor());
            mBrightnessView.setColor(color);
        } else {
            mBaseColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
            // whitish colours sit left of the middle, darker ones right of it
            mPosition = hsv[2] < 1f ? 0.5f + (1f - hsv[2]) * 0.5f : hsv[1] * 0.5f;
            invalidate();
            if (mListener != null)
                mListener.onColorChanged(this, color);
        }
    }

    private void setBaseColor(int color) {
        mBaseColor = color;
        updateShader();
        invalidate();
        if (mListener != null)
            mListener.onColorChanged(this, getColor());
    }

    /**
     * The colour under the slider.
     */
    private int getColor() {
        if (mBrightnessView != null) {
            // Capping the position keeps the hue below 360 at the right end.
            return Color.HSVToColor(new float[]{Math.min(mPosition, 0.9999f) * 360f, 1f, 1f});
        }
        if (mPosition <= 0.5f) {
            // The left half goes from white to the base colour and the right half from the base
            // colour to black; e.g. position 0.25 is a halfway blend of white and the base colour.
            return blend(Color.WHITE, mBaseColor, mPosition / 0.5f);
        }
        return blend(mBaseColor, Color.BLACK, (mPosition - 0.5f) / 0.5f);
    }

    private static int blend(int from, int to, float t) {
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    private void updateShader() {
        // Before onSizeChanged the bar is empty and no shader is built; onDraw retries on every
        // frame.
        if (mBar.width() <= 0)
            return;
        int[] colors = mBrightnessView != null ? HUES : new int[]{Color.WHITE, mBaseColor, Color.BLACK};
        mBarPaint.setShader(new LinearGradient(mBar.left, 0, mBar.right, 0, colors, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float r = h / 2f;
        // The bar is the middle half of the height and is inset by half the height at both ends,
        // so the slider circle fits at either end; e.g. a 400x40 view gives a bar from (20,10) to
        // (380,30).
        mBar.set(r, h / 4f, w - r, h * 3 / 4f);
        updateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateShader();
        canvas.drawRoundRect(mBar, mBar.height() / 2, mBar.height() / 2, mBarPaint);
        float x = mBar.left + mBar.width() * mPosition;
        // A radius of h/2 - 2 with a 4px stroke keeps the ring inside the view.
        canvas.drawCircle(x, getHeight() / 2f, getHeight() / 2f - 2, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mBar.width() <= 0)
                    return true;
                // The touch x is clamped to the bar, so dragging past either end holds the
                // position at 0 or 1.
                mPosition = Math.max(0f, Math.min(1f, (event.getX() - mBar.left) / mBar.width()));
                invalidate();
                int color = getColor();
                if (mListener != null)
                    mListener.onColorChanged(this, color);
                if (mBrightnessView != null)
                    mBrightnessView.setBaseColor(color);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
