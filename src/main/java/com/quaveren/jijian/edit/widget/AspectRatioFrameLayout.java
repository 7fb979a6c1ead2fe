package com.quaveren.jijian.edit.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

    private static final String TAG = "AspectRatioFrameLayout";

    /**
     * The frame's width divided by its height.
     */
    private float mAspectRatio;
    /**
     * Source content size, set only by setSize; onMeasure divides by these, so setAspectRatio
     * alone leaves them at zero.
     */
    private int mSrcWidth;
    private int mSrcHeight;
    float mScale = 1.f;
    Matrix mMatrix ;

    public AspectRatioFrameLayout(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMatrix= new Matrix();
    }


    /**
     * @param context A {@link Context}.
     */
    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    /**
     * @param context A {@link Context}.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public void setSize(int width, int heigth) {
        mSrcWidth = width;
        mSrcHeight = heigth;
        // A zero height makes the ratio infinite or NaN.
        setAspectRatio((float) width / heigth);
    }

    /**
     * Set the aspect ratio that this {@link AspectRatioFrameLayout} should enforce.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    public void setAspectRatio(float widthHeightRatio) {
        // Layout is requested only when the ratio actually changes.
        if (mAspectRatio != widthHeightRatio) {
            mAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Super does the alignment and padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mAspectRatio <= 0) {
            return;
        }
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        float viewAspectRatio = (float) measuredWidth / (float) measuredHeight;
        float aspectDeformation =
                mAspectRatio / viewAspectRatio - 1;

        mMatrix.reset();

        // A positive value means the target is wider than the view: keep the width and shrink the
        // height. Otherwise keep the height and shrink the width.
        if (aspectDeformation > 0) {
            // Scale vertically to correct the aspect ratio of the view
            int newHeight = (int) (measuredWidth / mAspectRatio);
            // For a 1000x1000 view at ratio 2, newHeight = 500, the offset is (1000 - 500) / 2 =
            // 250, and with a 1000px source height mScale = 0.5.
            mScale = (float) newHeight / mSrcHeight;
            mMatrix.postTranslate(0, (measuredHeight - newHeight) / 2f);
            measuredHeight = newHeight;

        } else  {
            // Scale horizontally to correct the aspect ratio of the view
            int newWidth = (int) (measuredHeight * mAspectRatio);
            mScale = (float) newWidth / mSrcWidth;
            mMatrix.postTranslate((measuredWidth - newWidth) / 2f, 0);
            measuredWidth = newWidth;
        }
        // preScale after postTranslate means points are scaled first and then centered by the
        // translation.
        mMatrix.preScale(mScale, mScale);

        Log.d(TAG, "onMeasure: ");

        // Measures again with EXACTLY specs so children are laid out at the corrected size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
