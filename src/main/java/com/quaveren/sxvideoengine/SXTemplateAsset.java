package com.quaveren.sxvideoengine;

/**
 * One asset of a template's config: its replace type (1 media, 2 and 3 text) and its JSON entry.
 */
public class SXTemplateAsset {
    private long mNativeAsset;

    SXTemplateAsset(long nativeAsset) {
        mNativeAsset = nativeAsset;
    }

    public int getReplaceType() {
        return mNativeAsset != 0 ? nReplaceType(mNativeAsset) : 0;
    }

    public String getAsstJson() {
        return mNativeAsset != 0 ? nAssetJson(mNativeAsset) : null;
    }

    private static native int nReplaceType(long nativeAsset);

    private static native String nAssetJson(long nativeAsset);
}
