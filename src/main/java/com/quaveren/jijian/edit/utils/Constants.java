/*
 * Shared file paths for the editor's assets, working folder and default font.
 */
package com.quaveren.jijian.edit.utils;

import com.quaveren.jijian.Myapplication;

import java.io.File;

public class Constants {
    public static final String assetsPath = "file:///android_asset/assets";
    /**
     * Evaluated once when the class loads, so Myapplication.getInstance() must already return the
     * application by the first access to any of these paths.
     */
    public static final String rootPath = Myapplication.getInstance().getExternalFilesDir("")+"/edit";

    public static final String resourcePath = rootPath +File.separator+"assets";
    public static final String defaultFontPath = "/system/fonts/NotoSansCJK-Regular.ttc";

}
