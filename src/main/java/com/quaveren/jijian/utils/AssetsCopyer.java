package com.quaveren.jijian.utils;

import android.content.Context;

import java.io.File;

public class AssetsCopyer {

    /**
     * Copies the APK assets folder assetsDir, with everything under it, to releaseDir/assetsDir.
     */
    public static void releaseAssets(Context context, String assetsDir, String releaseDir) {
        Utils.copyDirFromAssets(context, assetsDir, releaseDir + File.separator + assetsDir);
    }
}
