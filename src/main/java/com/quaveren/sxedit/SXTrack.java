/*
 * Gives Java access to a track whose data stays in native code: each accessor passes the manager
 * handle, the owner type's int value and the track id to a static native method and returns the
 * result unchanged. The create method reads the native type and owner codes to pick the wrapper
 * class. The object keeps no timing of its own, so each read reflects the native track at the
 * moment of the call.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.util.Size;

import java.io.Serializable;

/**
 * A track whose state lives in native code, addressed by manager handle, owner type and track id.
 * Timing, in seconds of the owner's timeline: the source's time 0 sits at getStartTime(), the
 * track shows from getDisplayTime() = start + offset for getDuration().
 * Track type codes: 0 media, 1 sticker, 2 text, 3 audio, 4 template.
 */
public class SXTrack implements Serializable {

    /**
     * value is the int sent with each native call to say which timeline owns the track.
     */
    public enum SXTrackOwnerType {
        Editor(0), Composite(1);

        public final int value;

        SXTrackOwnerType(int value) {
            this.value = value;
        }
    }

    /**
     * A value of 0 means there is no native context, and both create and isValid test for it.
     */
    protected long mNativeManager;
    protected SXTrackOwnerType mOwnType;
    protected String mTrackID;
    /**
     * Stays 0 unless a subclass constructor sets it, as SXStickerTrack does with 1.
     */
    protected int mTrackType;

    SXTrack(long nativeEditContext, String trackId, SXTrackOwnerType ownType) {
        mNativeManager = nativeEditContext;
        mTrackID = trackId;
        mOwnType = ownType;
    }

    /**
     * Wraps a track id of the given manager in the class of its native track type; null for an
     * unknown id.
     */
    static SXTrack create(long nativeEditContext, String trackId) {
        // Checked before any native call, so a 0 handle or a null id never reaches native code.
        if (nativeEditContext == 0 || trackId == null) {
            return null;
        }
        int type = nTrackType(nativeEditContext, trackId);
        // Any owner code other than Composite's 1 is read as Editor.
        SXTrackOwnerType owner = nOwnerType(nativeEditContext, trackId) == SXTrackOwnerType.Composite.value
                ? SXTrackOwnerType.Composite : SXTrackOwnerType.Editor;
        switch (type) {
            case 0:
                return new SXMediaTrack(nativeEditContext, trackId, owner);
            case 1:
                return new SXStickerTrack(nativeEditContext, trackId, owner);
            case 2:
                return new SXTextTrack(nativeEditContext, trackId, owner);
            case 3:
                return new SXAudioTrack(nativeEditContext, trackId, owner);
            case 4:
                return new SXTemplateTrack(nativeEditContext, trackId, owner);
            // Type codes outside 0 to 4 give null rather than a plain SXTrack.
            default:
                return null;
        }
    }

    public String getTrackId() {
        return mTrackID;
    }

    public int getType() {
        return mTrackType;
    }

    public SXTrackOwnerType getOwnerType() {
        return mOwnType;
    }

    public boolean isValid() {
        // A 0 handle short-circuits to false without calling native code.
        return mNativeManager != 0 && nIsValid(mNativeManager, mOwnType.value, mTrackID);
    }

    public String getGroupId() {
        return nGroupId(mNativeManager, mOwnType.value, mTrackID);
    }

    public double getStartTime() {
        return nStartTime(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setStartTime(double startTime) {
        nSetStartTime(mNativeManager, mOwnType.value, mTrackID, startTime);
    }

    public double getOffsetTime() {
        return nOffsetTime(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setOffsetTime(double offsetTime) {
        nSetOffsetTime(mNativeManager, mOwnType.value, mTrackID, offsetTime);
    }

    public double getDisplayTime() {
        return nDisplayTime(mNativeManager, mOwnType.value, mTrackID);
    }

    public double getDuration() {
        return nDuration(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setDuration(double duration) {
        nSetDuration(mNativeManager, mOwnType.value, mTrackID, duration);
    }

    /**
     * Moves the track so that it shows from the given time, keeping its offset.
     */
    public void moveToTime(double time) {
        nMoveToTime(mNativeManager, mOwnType.value, mTrackID, time);
    }

    public Size getTrackSize() {
        int[] size = nTrackSize(mNativeManager, mOwnType.value, mTrackID);
        // A null array gives null; otherwise index 0 is the width and index 1 the height.
        return size != null ? new Size(size[0], size[1]) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SXTrack)) return false;
        SXTrack t = (SXTrack) o;
        // Two wrappers are equal when they share the manager handle and a non-null id, whatever
        // their owner type; a track with a null id equals only itself.
        return mNativeManager == t.mNativeManager && mTrackID != null && mTrackID.equals(t.mTrackID);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which agrees with equals because equal tracks share an id.
        return mTrackID != null ? mTrackID.hashCode() : 0;
    }

    static native int nTrackType(long nativeEditContext, String trackId);
    static native int nOwnerType(long nativeEditContext, String trackId);
    private static native boolean nIsValid(long nativeEditContext, int ownerType, String trackId);
    private static native String nGroupId(long nativeEditContext, int ownerType, String trackId);
    private static native double nStartTime(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetStartTime(long nativeEditContext, int ownerType, String trackId, double startTime);
    private static native double nOffsetTime(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetOffsetTime(long nativeEditContext, int ownerType, String trackId, double offsetTime);
    private static native double nDisplayTime(long nativeEditContext, int ownerType, String trackId);
    private static native double nDuration(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetDuration(long nativeEditContext, int ownerType, String trackId, double duration);
    private static native void nMoveToTime(long nativeEditContext, int ownerType, String trackId, double time);
    private static native int[] nTrackSize(long nativeEditContext, int ownerType, String trackId);
    /**
     * Package-private with no public wrapper here, so speed is reached only from inside the
     * package.
     */
    static native double nSpeed(long nativeEditContext, int ownerType, String trackId);
    static native void nSetSpeed(long nativeEditContext, int ownerType, String trackId, float speed);
}
