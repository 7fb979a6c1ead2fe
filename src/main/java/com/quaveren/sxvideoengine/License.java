package com.quaveren.sxvideoengine;

/**
 * Result of checking a licence key. The check itself is done in native code; a 0 handle means the
 * key could not be read at all and is never valid.
 */
public class License {
    static {
        System.loadLibrary("SXVideoSDK");
    }

    private long mNativeLicense;

    private License(long nativeLicense) {
        mNativeLicense = nativeLicense;
    }

    public static License init(String key) {
        return new License(nInit(key));
    }

    public boolean isValid() {
        return mNativeLicense != 0 && nIsValid(mNativeLicense);
    }

    private static native long nInit(String key);

    private static native boolean nIsValid(long nativeLicense);
}
