/*
 * Data for one key frame: its time, a rectangle, an interpolator type from the editing engine, a
 * display name, an icon resource and a head-tail reverse flag.
 */
package com.quaveren.jijian.edit.data;

import android.graphics.RectF;

import com.quaveren.sxedit.types.SXProgressInterpolatorType;

public class KeyFrameBean {
    public SXProgressInterpolatorType type;
    public String actionName;
    public int resId;
    public long time;

    //头尾翻转
    public boolean ifReverse;

    public RectF rectF;
}
