/*
 * Turns a stream of touch events into per-move rotation steps of the line between two tracked
 * pointers. onTouchEvent records the first and second pointer ids as fingers go down and takes a
 * baseline angle when the second one arrives. On each move it stores the signed step in mAngle,
 * updates the baseline and, for non-zero steps, calls the listener, which reads the step through
 * getAngle. Lifting a tracked finger promotes or drops ids, and up or cancel ends the gesture.
 */
package com.quaveren.jijian.standardtemplate.util;

import android.view.MotionEvent;

/**
 * Two-finger rotation: onRotation is called on every move with getAngle() = degrees turned since
 * the previous call (clockwise positive on screen).
 */
public class RotationGestureDetector {
    public interface OnRotationGestureListener {
        boolean onRotation(RotationGestureDetector rotationDetector);
    }

    /**
     * No-op listener that ignores every step; onTouchEvent does not use its return value.
     */
    public static class SimpleOnRotationGestureListener implements OnRotationGestureListener {
        @Override
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            return false;
        }
    }

    private static final int INVALID_POINTER_ID = -1;
    private final OnRotationGestureListener mListener;
    private int mPointerId1 = INVALID_POINTER_ID;
    private int mPointerId2 = INVALID_POINTER_ID;
    private float mLastAngle;
    private float mAngle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPointerId1 = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored while two are tracked; the baseline angle is only
                // taken when the first pointer is still present in the event.
                if (mPointerId2 == INVALID_POINTER_ID) {
                    mPointerId2 = event.getPointerId(event.getActionIndex());
                    if (mPointerId1 != INVALID_POINTER_ID && event.findPointerIndex(mPointerId1) >= 0) {
                        mLastAngle = angleOf(event);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPointerId1 != INVALID_POINTER_ID && mPointerId2 != INVALID_POINTER_ID
                        && event.findPointerIndex(mPointerId1) >= 0 && event.findPointerIndex(mPointerId2) >= 0) {
                    float angle = angleOf(event);
                    float delta = angle - mLastAngle;
                    // keep the step within (-180, 180]
                    while (delta > 180f) delta -= 360f;
                    while (delta <= -180f) delta += 360f;
                    mAngle = delta;
                    mLastAngle = angle;
                    if (mListener != null && delta != 0f) {
                        mListener.onRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int id = event.getPointerId(event.getActionIndex());
                // If the first finger lifts, the second becomes the first and the gesture waits
                // for another finger, whose arrival resets the baseline.
                if (id == mPointerId1) {
                    mPointerId1 = mPointerId2;
                    mPointerId2 = INVALID_POINTER_ID;
                } else if (id == mPointerId2) {
                    mPointerId2 = INVALID_POINTER_ID;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPointerId1 = INVALID_POINTER_ID;
                mPointerId2 = INVALID_POINTER_ID;
                break;
        }
        // Returns true for every event, whatever was tracked.
        return true;
    }

    private float angleOf(MotionEvent event) {
        int i1 = event.findPointerIndex(mPointerId1);
        int i2 = event.findPointerIndex(mPointerId2);
        // Angle of the vector from the first pointer to the second, in degrees within (-180, 180];
        // because screen y grows downward, a larger value means a clockwise turn.
        return (float) Math.toDegrees(Math.atan2(event.getY(i2) - event.getY(i1), event.getX(i2) - event.getX(i1)));
    }
}
