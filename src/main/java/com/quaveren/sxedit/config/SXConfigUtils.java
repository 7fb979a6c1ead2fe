package com.quaveren.sxedit.config;

/**
 * Wraps the native config-utils handle of a template track.
 */
public class SXConfigUtils {
    private final long mNativeConfigUtils;

    public SXConfigUtils(long nativeConfigUtils) {
        mNativeConfigUtils = nativeConfigUtils;
    }
}
