package com.quaveren.sxvideoengine;

/**
 * A colour filter read from its folder, set on a template with SXTemplate.setFilter.
 */
public class SXFilter {
    private long mNativeFilter;

    public SXFilter(String folder) {
        mNativeFilter = nCreate(folder);
    }

    long getNativeFilter() {
        return mNativeFilter;
    }

    private static native long nCreate(String folder);
}
