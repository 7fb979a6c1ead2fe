/*
 * Measures the soft keyboard with a zero-width, full-height, transparent popup whose window
 * resizes when the keyboard opens. The constructor builds the popup and listens to its layouts.
 * init shows it once the activity's decor view can host it. Each later layout compares the visible
 * frame's bottom with the tallest bottom seen so far and reports the difference to the listener
 * when it changes. release stops listening and dismisses the popup.
 */
package com.quaveren.jijian.standardtemplate.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Reports the soft keyboard's height: an invisible full-height popup that resizes with the
 * keyboard; the height is what the keyboard covers of it (0 when hidden).
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private final Activity mActivity;
    private final View mRootView;
    private HeightListener mListener;
    private int mMaxBottom;
    private int mHeight;

    public HeightProvider(Activity activity) {
        super(activity);
        mActivity = activity;
        mRootView = new LinearLayout(activity);
        mRootView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(mRootView);
        // ADJUST_RESIZE makes the popup window shrink above the keyboard, and that shrinking is
        // what moves the visible frame's bottom.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public HeightProvider init() {
        View decor = mActivity.getWindow().getDecorView();
        // Posted so it runs after the decor view is attached; if the decor has no window token
        // then, or the activity is finishing, nothing is shown and the step is not repeated.
        decor.post(() -> {
            if (!isShowing() && decor.getWindowToken() != null && !mActivity.isFinishing()) {
                showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
            }
        });
        return this;
    }

    public void setHeightListener(HeightListener listener) {
        mListener = listener;
    }

    public void release() {
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        dismiss();
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        mRootView.getWindowVisibleDisplayFrame(rect);
        // mMaxBottom starts at 0, so the first layout sets the baseline; e.g. with a baseline of
        // 2340 and a frame bottom of 1500 the reported height is 840, and back at 2340 it is 0.
        if (rect.bottom > mMaxBottom) {
            mMaxBottom = rect.bottom;
        }
        int height = mMaxBottom - rect.bottom;
        // Only changes are reported, so repeated layouts at the same height stay silent.
        if (height != mHeight) {
            mHeight = height;
            if (mListener != null) {
                mListener.onHeightChanged(height);
            }
        }
    }
}
