/*
 * Holds a native canvas handle made from a text asset's JSON and type. The setters change what
 * will be drawn, and saveToPath writes the picture, so a setter must be called before the save it
 * is meant to affect. When the handle is zero, every method skips its native call and getContent
 * returns null.
 */
package com.quaveren.sxvideoengine;

import android.graphics.Typeface;

/**
 * Draws a template text asset (its JSON entry with the "ui" object) with the text, font and
 * colours set on it, and saves the picture as a PNG.
 */
public class SXTextCanvas {
    /**
     * No method clears this field, so once it is non-zero every call reaches native code.
     */
    private long mNativeCanvas;

    /**
     * type goes to native code unchanged, next to the asset JSON. It is not checked here.
     */
    public SXTextCanvas(String assetJson, int type) {
        mNativeCanvas = nCreate(assetJson, type);
    }

    public String getContent() {
        return mNativeCanvas != 0 ? nContent(mNativeCanvas) : null;
    }

    public void setContent(String content) {
        if (mNativeCanvas != 0) {
            nSetContent(mNativeCanvas, content);
        }
    }

    public void setFont(Typeface typeface) {
        if (mNativeCanvas != 0) {
            nSetFont(mNativeCanvas, typeface);
        }
    }

    public void setFillColor(int color) {
        if (mNativeCanvas != 0) {
            nSetFillColor(mNativeCanvas, color);
        }
    }

    public void setStrokeColor(int color) {
        if (mNativeCanvas != 0) {
            nSetStrokeColor(mNativeCanvas, color);
        }
    }

    public void setStrokeWidth(int width) {
        if (mNativeCanvas != 0) {
            nSetStrokeWidth(mNativeCanvas, width);
        }
    }

    public void saveToPath(String path) {
        if (mNativeCanvas != 0) {
            nSaveToPath(mNativeCanvas, path);
        }
    }

    private static native long nCreate(String assetJson, int type);

    private static native String nContent(long nativeCanvas);

    private static native void nSetContent(long nativeCanvas, String content);

    private static native void nSetFont(long nativeCanvas, Typeface typeface);

    private static native void nSetFillColor(long nativeCanvas, int color);

    private static native void nSetStrokeColor(long nativeCanvas, int color);

    private static native void nSetStrokeWidth(long nativeCanvas, int width);

    private static native void nSaveToPath(long nativeCanvas, String path);
}
