package com.quaveren.sxvideoengine;

public class SXLog {
    static {
        System.loadLibrary("SXVideoSDK");
    }

    /**
     * Sends the engine's own log lines to logcat.
     */
    public static void showInLogcat() {
        nShowInLogcat(true);
    }

    private static native void nShowInLogcat(boolean show);
}
