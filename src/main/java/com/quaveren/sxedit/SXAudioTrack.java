package com.quaveren.sxedit;

public class SXAudioTrack extends SXTrack {

    SXAudioTrack(long nativeEditContext, String trackId, SXTrack.SXTrackOwnerType ownType) {
        super(nativeEditContext, trackId, ownType);
        mTrackType = 3;
    }

    public float getSpeed() {
        return (float) nSpeed(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setSpeed(float speed) {
        if (speed > 0) {
            nSetSpeed(mNativeManager, mOwnType.value, mTrackID, speed);
        }
    }

    public float getVolume() {
        return SXAudio.nVolume(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setVolume(float volume) {
        SXAudio.nSetVolume(mNativeManager, mOwnType.value, mTrackID, volume);
    }

    public float getPitch() {
        return SXAudio.nPitch(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setPitch(float pitch) {
        SXAudio.nSetPitch(mNativeManager, mOwnType.value, mTrackID, pitch);
    }

    public double getFadeInDuration() {
        return nFadeInDuration(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setFadeInDuration(float duration) {
        nSetFadeInDuration(mNativeManager, mOwnType.value, mTrackID, duration);
    }

    public double getFadeOutDuration() {
        return nFadeOutDuration(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setFadeOutDuration(float duration) {
        nSetFadeOutDuration(mNativeManager, mOwnType.value, mTrackID, duration);
    }

    private static native double nFadeInDuration(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetFadeInDuration(long nativeEditContext, int ownerType, String trackId, double duration);
    private static native double nFadeOutDuration(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetFadeOutDuration(long nativeEditContext, int ownerType, String trackId, double duration);
}
