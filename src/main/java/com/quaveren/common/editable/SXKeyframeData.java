package com.quaveren.common.editable;

import android.graphics.PointF;

/**
 * Nothing in this class assigns its fields. Getters return whatever values are held, without
 * copying.
 */
public class SXKeyframeData<T> {
    private T mData;
    private PointF mInTangent;
    private PointF mOutTangent;
    private SXInterpolatorType mInterpolatorType;

    public T getValue() {
        return mData;
    }

    public PointF getInTangent() {
        return mInTangent;
    }

    public PointF getOutTangent() {
        return mOutTangent;
    }

    public SXInterpolatorType getInterpolatorType() {
        return mInterpolatorType;
    }
}
