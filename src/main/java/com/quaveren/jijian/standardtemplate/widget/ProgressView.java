/*
 * A horizontal bar view draws a rounded background over the padded area and a rounded fill that
 * grows from the left edge in proportion to a float percentage. Horizontal drags change that
 * percentage, clamp it and report it to an optional listener, and setProgress sets it from code.
 * The drawing rectangle is built in onLayout, so onDraw and onTouchEvent rely on layout having run
 * first.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.utils.ScreenUtil;

/**
 * 自定义进度条
 */
public class ProgressView extends View {
    private int radius;
    private int backgroundColor;
    private int progressColor;
    /**
     * Percentage of the bar width to fill; kept as a float so small drag steps add up instead of
     * being truncated on each move.
     */
    private float progress = 40;
    private RectF backgroundRect;
    private Paint paint;
    /**
     * Upper limit for drags; zero means drags are not capped from above.
     */
    private int maxProgress;
    private float lastX;

    public void setListener(OnProgressChanged mListener) {
        this.mListener = mListener;
    }

    public interface OnProgressChanged {
        void onChange(int progress);
    }

    private OnProgressChanged mListener;

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return (int) progress;
    }

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Attributes are read by position in the ProgressView styleable array; the corner radius
        // defaults to 2dp.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressView);
        radius = ta.getDimensionPixelOffset(2, ScreenUtil.INSTANCE.dp2px(2));
        backgroundColor = ta.getColor(0, getResources().getColor(R.color.RoundMenuView_unselectedArcColor));
        progressColor = ta.getColor(1, getResources().getColor(R.color.colorAccent));
        ta.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rectangle inside the padding, in the view's own coordinates, which is why left and top
        // are subtracted from right and bottom.
        backgroundRect = new RectF(getPaddingLeft(), getPaddingTop(), right - left - getPaddingRight(), bottom - top - getPaddingBottom());
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(backgroundRect, radius, radius, paint);

        paint.setColor(progressColor);
        // Fill width is width × progress / 100, capped at the full width: on a 300 px bar,
        // progress 40 gives 120 px and progress 150 still gives 300 px.
        RectF rect = new RectF(backgroundRect.left, backgroundRect.top, backgroundRect.left + Math.min(backgroundRect.width() * progress / 100, backgroundRect.width()), backgroundRect.bottom);

        canvas.drawRoundRect(rect, radius, radius, paint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getX();
                // Claiming the down event is what lets the following move events reach this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The drag distance becomes a percentage of the bar: moving 40 px on a 400 px bar
                // adds 10.
                progress += (event.getX() - lastX) * 100 / backgroundRect.width();
                if (progress < 0) {
                    progress = 0;
                }
                if (maxProgress != 0 && progress > maxProgress) {
                    progress = maxProgress;
                }
                if (mListener != null) {
                    mListener.onChange((int) progress);
                }
                // Moving the anchor to the current point makes each move add only its own step,
                // not the whole distance since the press.
                lastX = (int) event.getX();
                invalidate();
        }
        return super.onTouchEvent(event);
    }
}
