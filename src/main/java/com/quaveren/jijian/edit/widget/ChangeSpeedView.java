/*
 * Draws a speed ruler from 0.1x to 100x: five segments of 9 and 10 evenly spaced ticks, each
 * starting with a tall labelled tick, plus a thumb showing the current speed. onMeasure derives
 * tick spacing and vertical positions from the view size, onDraw uses them, and speed2x maps a
 * speed to an offset along the ruler.
 */
package com.quaveren.jijian.edit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.quaveren.jijian.R;

public class ChangeSpeedView extends View {
    private int mWidth, mHeight;
    private float mStartPadding, mSpaceWidth;
    private int mEndPadding;
    private Rect mBounds;
    private int mTextHeight;
    private float mHandleY;
    private float mTextTop;
    private float mTextMarginTop;
    private float mMainMarkTop, mMainMarkHeight;
    private float mMarkHeight;
    private float mMarkWidth;
    private float mHandleRadius;
    private float mTextMarginBottom;
    private Bitmap mThumb;
    private Bitmap mThumbSelect;

    /**
     * mSpeeds and mSpeedText hold one entry per segment boundary, so each has one more element
     * than mSpaces.
     */
    float[] mSpeeds = new float[]{0.1F, 1, 2, 5, 10, 100};

    String[] mSpeedText = new String[]{"0.1x", "1x", "2x", "5x", "10x", "100x"};

    int[] mSpaces = new int[]{9, 10, 10, 10, 10};
    /**
     * Must equal the sum of mSpaces (49); the spacing and the last tick's position both rely on
     * it.
     */
    int totalSpace = 9 + 10 + 10 + 10 + 10;
    int mColor = Color.parseColor("#DDDDDD");
    Paint mTextPaint;

    float mTextSizeSp = 11;
    float mSpeed = 1;
    /**
     * Field initializers run before the constructor body, so dp2px already works there.
     */
    private DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mHandlePaint;

    public ChangeSpeedView(Context context) {
        this(context, null);
    }

    public ChangeSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChangeSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(dp2px(1));
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(dp2px(mTextSizeSp));
        mTextPaint.setColor(mColor);

        mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandlePaint.setColor(Color.parseColor("#FF2656"));
        mHandlePaint.setStrokeWidth(dp2px(2));

        mBounds = new Rect();
        mTextPaint.getTextBounds(mSpeedText[0], 0, mSpeedText[0].length(), mBounds);
        // Half the first label's width plus its left bearing, so "0.1x" centred on the first tick
        // stays inside the view.
        mStartPadding = mBounds.left + mBounds.width() / 2f;
        mTextHeight = mBounds.height();
        mTextPaint.getTextBounds(mSpeedText[mSpeedText.length - 1], 0, mSpeedText[mSpeedText.length - 1].length(), mBounds);
        // Likewise keeps "100x" inside the right edge when centred on the last tick.
        mEndPadding = mBounds.width() / 2;
        mTextMarginBottom = dp2px(27);
        mTextMarginTop = dp2px(21);
        mMainMarkHeight = dp2px(11);
        mMarkHeight = dp2px(5);
        mMarkWidth = dp2px(1);
        mThumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_tiaodudian);
        mThumbSelect = BitmapFactory.decodeResource(getResources(), R.drawable.icon_tiaodudian_selected);
    }

    float dp2px(float dp) {
        return dp * mDisplayMetrics.density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // E.g. a 1000px wide view with 30px start and 20px end padding gives 950 / 49 ≈ 19.4px
        // between ticks.
        mSpaceWidth = (mWidth - mStartPadding - mEndPadding) / totalSpace;
        // Layout is stacked up from the bottom: bottom margin, label text, top margin, then the
        // tall tick.
        mMainMarkTop = mHeight - mTextMarginTop - mTextMarginBottom - mTextHeight - mMainMarkHeight;
        mTextTop = mHeight - mTextMarginBottom - mTextHeight;
        // The thumb is centred vertically on the tall ticks.
        mHandleY = mMainMarkTop + mMainMarkHeight / 2;
        mHandleRadius = dp2px(6.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // index of the current mark across all segments
        int index = 0;
        for (int i = 0; i < mSpaces.length; i++) {
            float x = mStartPadding + index * mSpaceWidth;
            mTextPaint.getTextBounds(mSpeedText[i], 0, mSpeedText[i].length(), mBounds);
            canvas.drawText(mSpeedText[i], x - mBounds.width() / 2f, mTextTop, mTextPaint);
            for (int j = 0; j < mSpaces[i]; j++) {
                // The first tick of each segment is tall; the short ones are centred within its
                // height.
                boolean isMainItem = (j == 0);
                float markX = mStartPadding + index * mSpaceWidth;
                float markTop = mMainMarkTop + (isMainItem ? 0 : (mMainMarkHeight - mMarkHeight) / 2);
                canvas.drawLine(markX, markTop, markX, markTop + (isMainItem ? mMainMarkHeight : mMarkHeight), mPaint);
                index++;
            }
        }
        // After the loop index is 49, so the closing tall tick and the 100x label go at the
        // ruler's right end.
        float x = mStartPadding + index * mSpaceWidth;
        canvas.drawLine(x, mMainMarkTop, x, mMainMarkTop + mMainMarkHeight, mPaint);
        mTextPaint.getTextBounds(mSpeedText[mSpaces.length], 0, mSpeedText[mSpaces.length].length(), mBounds);
        canvas.drawText(mSpeedText[mSpaces.length], x - mBounds.width() / 2f, mTextTop, mTextPaint);
        x = speed2x(mSpeed);
        // speed2x measures from the first tick, so mStartPadding is added back here and for the
        // label below.
        canvas.drawBitmap(mThumb, x - mThumb.getWidth() / 2 + mStartPadding, mHandleY - mThumb.getHeight() / 2, mHandlePaint);
        String txt = String.format("%.1fx", mSpeed);
        mTextPaint.getTextBounds(txt, 0, txt.length(), mBounds);
        canvas.drawText(txt, x - mBounds.width() / 2f + mStartPadding, mHandleY - mMainMarkHeight, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    float speed2x(float speed) {
        // Speeds are clamped to 0.1..100 so the thumb never leaves the ruler.
        speed = (speed < 0.1f) ? 0.1f : speed;
        speed = (speed > 100) ? 100 : speed;
        // Searches from the top for the segment the speed exceeds, interpolates within its ticks
        // and adds the ticks before it: 1.5x gives 9 + 0.5 * 10 = 14 ticks, and exactly 1x lands
        // in segment 0 at 9 ticks, on the 1x label.
        for (int i = mSpaces.length; --i >= 0; ) {
            if (speed > mSpeeds[i]) {
                float csp = (speed - mSpeeds[i]) / (mSpeeds[i + 1] - mSpeeds[i]);
                float total = csp * mSpaces[i];
                for (int j = 0; j < i; j++) {
                    total += mSpaces[j];
                }
                return total * mSpaceWidth;
            }
        }
        // Reached only for 0.1x, which sits on the first tick.
        return 0;
    }
}
