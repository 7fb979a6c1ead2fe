package com.quaveren.sxvideoengine;

import android.content.Context;

/**
 * Engine-wide set-up: asset access, the portrait matting model and its grade.
 */
public class SXVideo {
    static {
        System.loadLibrary("SXVideoSDK");
    }

    /**
     * The engine reads its built-in assets through the context's AssetManager and keeps what it
     * unpacks in cacheDir.
     */
    public static void initAssetManager(Context context, String cacheDir) {
        nInitAssetManager(context.getAssets(), cacheDir);
    }

    /**
     * Loads the matting model file; threads is the number of threads the model may use.
     */
    public static void initPortraitModel(String modelPath, int threads) {
        nInitPortraitModel(modelPath, threads);
    }

    public static void setPortraitGrade(int grade) {
        nSetPortraitGrade(grade);
    }

    private static native void nInitAssetManager(Object assetManager, String cacheDir);

    private static native void nInitPortraitModel(String modelPath, int threads);

    private static native void nSetPortraitGrade(int grade);
}
