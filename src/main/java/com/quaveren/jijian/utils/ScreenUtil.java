package com.quaveren.jijian.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Used as ScreenUtil.INSTANCE.x(...), like a Kotlin object.
 */
public class ScreenUtil {

    public static final ScreenUtil INSTANCE = new ScreenUtil();

    private ScreenUtil() {
    }

    public int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
