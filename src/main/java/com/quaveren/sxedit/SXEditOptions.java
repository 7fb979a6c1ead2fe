package com.quaveren.sxedit;

/**
 * Settings a manager is created with. The licence is handed to the engine as given.
 */
public class SXEditOptions {
    String mLicense;
    int mWidth;
    int mHeight;
    int mFps;
    String mFontFile;
    boolean mEnableSourceManager;

    public SXEditOptions(String license, int width, int height, int fps) {
        mLicense = license;
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setFontFile(String fontFile) {
        mFontFile = fontFile;
    }

    public void setEnableSourceManager(boolean enable) {
        mEnableSourceManager = enable;
    }
}
