/*
 * Template track on the shared render-track base: it sets track type code 4 and reads config
 * utilities or sets a replacement JSON string, addressed by manager handle, owner type value and
 * track id.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.config.SXConfigUtils;

public class SXTemplateTrack extends SXRenderTrack {

    SXTemplateTrack(long nativeEditContext, String trackId, SXTrack.SXTrackOwnerType ownType)
    {
        super(nativeEditContext, trackId, ownType);
        // native track type code for template tracks
        mTrackType = 4;
    }

    public SXConfigUtils getConfigUtils()
    {
        if (mNativeManager != 0)
        {
            long utils = nGetConfigUtils(mNativeManager, mOwnType.value, mTrackID);
            // A zero native result gives null instead of a wrapper.
            return utils != 0 ? new SXConfigUtils(utils) : null;
        }
        return null;
    }

    public void setReplaceJson(String json)
    {
        // An empty string is skipped. A null one throws NullPointerException from isEmpty.
        if (!json.isEmpty()) {
            nSetTemplateReplaceJson(mNativeManager, mOwnType.value, mTrackID, json);
        }
    }
    private static native long nGetConfigUtils(long nativeEdit, int ownerType, String trackId);
    private static native void nSetTemplateReplaceJson(long nativeEditContext, int ownerType, String trackId, String json);
}
