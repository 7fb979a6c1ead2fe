// Stand-in for Matisse's CheckView (com.zhihu.matisse.internal.ui.widget): a round tick box, plain or numbered.
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CheckView extends View {

    public static final int UNCHECKED = Integer.MIN_VALUE;
    private static final int SIZE_DP = 24;

    private boolean mCountable;
    private boolean mChecked;
    private int mCheckedNum = UNCHECKED;
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMark = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeWidth(2 * density);
        mStroke.setColor(Color.WHITE);
        mFill.setColor(0xFF1E8AE8);
        mMark.setColor(Color.WHITE);
        mMark.setStrokeWidth(2 * density);
        mMark.setStrokeCap(Paint.Cap.ROUND);
        mMark.setTextAlign(Paint.Align.CENTER);
        mMark.setTextSize(12 * density);
    }

    /** Countable: shows the number given by setCheckedNum; otherwise a tick from setChecked. */
    public void setCountable(boolean countable) {
        mCountable = countable;
        invalidate();
    }

    /**
     * Matisse throws IllegalStateException here when the view is countable; this stub just stores
     * the flag.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    /** The number shown in countable mode, or UNCHECKED. */
    public void setCheckedNum(int checkedNum) {
        // Matisse throws when the view is not countable, or when the number is zero or negative
        // other than UNCHECKED; this stub stores any value.
        mCheckedNum = checkedNum;
        invalidate();
    }

    public boolean getChecked() {
        return mCountable ? mCheckedNum != UNCHECKED : mChecked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - mStroke.getStrokeWidth();
        if (getChecked()) {
            canvas.drawCircle(cx, cy, r, mFill);
            if (mCountable) {
                float y = cy - (mMark.descent() + mMark.ascent()) / 2f;
                canvas.drawText(String.valueOf(mCheckedNum), cx, y, mMark);
            } else {
                Path tick = new Path();
                tick.moveTo(cx - r * 0.45f, cy);
                tick.lineTo(cx - r * 0.1f, cy + r * 0.35f);
                tick.lineTo(cx + r * 0.45f, cy - r * 0.3f);
                mMark.setStyle(Paint.Style.STROKE);
                canvas.drawPath(tick, mMark);
                mMark.setStyle(Paint.Style.FILL);
            }
        }
        canvas.drawCircle(cx, cy, r, mStroke);
    }
}
