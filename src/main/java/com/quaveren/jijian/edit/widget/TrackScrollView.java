/*
 * A horizontal scroller whose scrolling can be switched off with setScrollingEnabled. While it is
 * off, the view neither intercepts nor consumes touches and hands each touch it still receives to
 * the view set with setSelectedChildView. Every touch, in either state, goes into a lazily created
 * VelocityTracker, and fast horizontal moves notify TrackActionManager. The tracker is released
 * when the view leaves the window.
 */
package com.quaveren.jijian.edit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.quaveren.jijian.edit.manager.TrackActionManager;

public class TrackScrollView extends HorizontalScrollView {
    private boolean scrollable = true;
    private View selectedChildView;


    public TrackScrollView(Context context) {
        super(context);
    }

    public TrackScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TrackScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private VelocityTracker mVelocityTracker = null;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(mVelocityTracker == null){
            mVelocityTracker= VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        int action=ev.getAction();
        if(action==MotionEvent.ACTION_MOVE) {
            // Units of 1000 give pixels per second, so the check below fires on horizontal moves
            // faster than 30 px/s, in either direction.
            mVelocityTracker.computeCurrentVelocity(1000);
            float xVelocity = mVelocityTracker.getXVelocity();
            if (Math.abs(xVelocity) >30) {
                TrackActionManager.getInstance().onTouchScroll();
            }
        }
        // While scrolling is disabled, touches go to the selected child instead
        if(!scrollable) {
            if (selectedChildView != null) {
                selectedChildView.onTouchEvent(ev);
            }
        }
        if (scrollable) {
            return super.onTouchEvent(ev);
        }
        // Returning false while disabled means this view does not claim the gesture, so it is left
        // to the view hierarchy.
        return false;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, never intercepting lets children keep receiving the whole gesture.
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling after recycle makes the next touch after reattachment obtain a fresh tracker.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public void setScrollingEnabled(boolean enabled) {
        this.scrollable = enabled;
    }

    public void setSelectedChildView(View selectedChildView) {
        this.selectedChildView = selectedChildView;
    }
}
