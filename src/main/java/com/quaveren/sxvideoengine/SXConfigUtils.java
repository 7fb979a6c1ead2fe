package com.quaveren.sxvideoengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a dynamic template's config JSON for a given number of user files and tells which of its
 * assets each file fills.
 */
public class SXConfigUtils {
    private long mNativeConfig;

    public SXConfigUtils(String configJson, int fileCount) {
        mNativeConfig = nCreate(configJson, fileCount);
    }

    /**
     * The assets filled by file number index (the media slot and the texts that go with it); null
     * when the index is outside the file count.
     */
    public List<SXTemplateAsset> getRelatedAssetForFile(int index) {
        if (mNativeConfig == 0) {
            return null;
        }
        long[] assets = nRelatedAssetsForFile(mNativeConfig, index);
        if (assets == null) {
            return null;
        }
        List<SXTemplateAsset> list = new ArrayList<>();
        for (long asset : assets) {
            list.add(new SXTemplateAsset(asset));
        }
        return list;
    }

    private static native long nCreate(String configJson, int fileCount);

    private static native long[] nRelatedAssetsForFile(long nativeConfig, int index);
}
