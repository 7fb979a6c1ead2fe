package com.quaveren.jijian.edit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.utils.ScreenUtil;

/**
 * Time ruler above the tracks. Its width follows the timeline length (the length in px plus half a
 * screen on each side, like the track views); a "mm:ss" label is drawn every 2 seconds, which is
 * the width of one label plus one thumbnail (see TrackUtil.getDurationWidth), with a dot at each
 * odd second. A change of the length width is reported to the listener.
 */
public class TrackFlexibleRuler extends View implements EmptyTrackViewListener {

    public interface OnDurationWidthResizeListener {
        void OnDurationWidthResize(int durationWidth);
    }

    private OnDurationWidthResizeListener onDurationWidthResizeListener;
    private double mDuration;
    private int mDurationWidth;
    private final Paint textPaint = new Paint();
    private final Paint dotPaint = new Paint();

    public TrackFlexibleRuler(Context context) {
        this(context, null);
    }

    public TrackFlexibleRuler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackFlexibleRuler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setTextSize(ScreenUtil.INSTANCE.dp2px(9));
        textPaint.setColor(getResources().getColor(R.color.text_white));
        textPaint.setAntiAlias(true);
        dotPaint.setColor(getResources().getColor(R.color.text_white));
        dotPaint.setAntiAlias(true);
    }

    public void setOnDurationWidthResizeListener(OnDurationWidthResizeListener listener) {
        this.onDurationWidthResizeListener = listener;
    }

    private void setDuration(double duration) {
        mDuration = duration;
        int width = TrackUtil.getInstance().getDurationWidth(duration);
        if (width != mDurationWidth) {
            mDurationWidth = width;
            requestLayout();
            if (onDurationWidthResizeListener != null) {
                onDurationWidthResizeListener.OnDurationWidthResize(mDurationWidth);
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mDurationWidth + TrackConfig.SCREEN_WIDTH_HALF * 2, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2;
        float radius = ScreenUtil.INSTANCE.dp2px(1);
        // One mark per second up to the end of the timeline, plus the closing one.
        int seconds = (int) Math.ceil(mDuration);
        for (int s = 0; s <= seconds; s++) {
            float x = TrackConfig.SCREEN_WIDTH_HALF + TrackUtil.getInstance().getDurationWidth(s);
            if (s % 2 == 0) {
                String label = String.format("%02d:%02d", s / 60, s % 60);
                float w = textPaint.measureText(label);
                canvas.drawText(label, x - w / 2, baseline, textPaint);
            } else {
                canvas.drawCircle(x, getHeight() / 2f, radius, dotPaint);
            }
        }
    }

    @Override
    public void updateMaxDuration(double v, boolean isAddEffect) {
        if (v > 0 && v != mDuration) {
            setDuration(v);
        }
    }

    @Override
    public void updateScaleSize(float scale) {
        setDuration(mDuration);
    }

    @Override
    public boolean isClicked() {
        return false;
    }
}
