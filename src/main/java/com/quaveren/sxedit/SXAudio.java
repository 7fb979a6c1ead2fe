package com.quaveren.sxedit;

/**
 * The sound of a media or audio track, addressed like the track itself.
 */
public class SXAudio {
    private final long mNativeManager;
    private final int mOwnType;
    private final String mTrackID;

    SXAudio(long nativeManager, int ownType, String trackId) {
        mNativeManager = nativeManager;
        mOwnType = ownType;
        mTrackID = trackId;
    }

    public float getVolume() {
        return nVolume(mNativeManager, mOwnType, mTrackID);
    }

    public void setVolume(float volume) {
        nSetVolume(mNativeManager, mOwnType, mTrackID, volume);
    }

    public float getPitch() {
        return nPitch(mNativeManager, mOwnType, mTrackID);
    }

    public void setPitch(float pitch) {
        nSetPitch(mNativeManager, mOwnType, mTrackID, pitch);
    }

    static native float nVolume(long nativeEditContext, int ownerType, String trackId);
    static native void nSetVolume(long nativeEditContext, int ownerType, String trackId, float volume);
    static native float nPitch(long nativeEditContext, int ownerType, String trackId);
    static native void nSetPitch(long nativeEditContext, int ownerType, String trackId, float pitch);
}
