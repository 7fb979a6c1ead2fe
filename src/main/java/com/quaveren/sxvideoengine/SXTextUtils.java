package com.quaveren.sxvideoengine;

import android.graphics.Bitmap;

public class SXTextUtils {
    /**
     * Draws the text a template text "ui" object describes (default, fill, stroke, width, size)
     * with the given font. offset receives where the picture's top-left lies in the text box.
     */
    public static Bitmap drawText(String uiJson, String fontFile, float[] offset) {
        return nDrawText(uiJson, fontFile, offset);
    }

    private static native Bitmap nDrawText(String uiJson, String fontFile, float[] offset);
}
