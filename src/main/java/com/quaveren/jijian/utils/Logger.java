package com.quaveren.jijian.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "jijian";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
