/*
 * Addresses one composite inside an editing context by pairing the manager's native handle with
 * the composite id, and forwards each call to a static native keyed by both. Group and track
 * wrappers it returns are built from the manager handle and their own id only, so the composite id
 * is not handed on to them. The wrapper keeps no other state, so two instances with the same id
 * reach the same composite.
 */
package com.quaveren.sxedit;

/**
 * A timeline nested in the editor; a media track shows it through SXResource(composite).
 */
public class SXComposite {
    /**
     * The edit manager's handle, shared by every wrapper made from that manager, not a handle of
     * the composite itself.
     */
    private final long mNativeManager;
    private final String mCompositeId;

    SXComposite(long nativeEditContext, String compositeId) {
        mNativeManager = nativeEditContext;
        mCompositeId = compositeId;
    }

    public long getNativeEditManager() {
        return mNativeManager;
    }

    public String getCompositeId() {
        return mCompositeId;
    }

    public SXTrackGroup addNewGroup() {
        String id = nAddNewGroup(mNativeManager, mCompositeId);
        // A null id from the engine means no group was added, and null is returned instead of a
        // wrapper.
        return id != null ? new SXTrackGroup(mNativeManager, id) : null;
    }

    public SXTrackGroup getGroup(String groupId) {
        // Only the existence check crosses into native code; the wrapper itself is new on each
        // call.
        return nHasGroup(mNativeManager, mCompositeId, groupId) ? new SXTrackGroup(mNativeManager, groupId) : null;
    }

    public SXMediaTrack createMediaTrack(String path) {
        return (SXMediaTrack) SXTrack.create(mNativeManager, nCreateMediaTrack(mNativeManager, mCompositeId, path));
    }

    public SXTrack cloneTrack(String trackId) {
        return SXTrack.create(mNativeManager, nCloneTrack(mNativeManager, mCompositeId, trackId));
    }

    public void deleteTrack(String trackId) {
        nDeleteTrack(mNativeManager, mCompositeId, trackId);
    }

    public double getDuration() {
        return nDuration(mNativeManager, mCompositeId);
    }

    public void setDuration(double duration) {
        nSetDuration(mNativeManager, mCompositeId, duration);
    }

    /**
     * End of the last track of the composite; audio tracks count only when includeAudio is set.
     */
    public double getContentMaxTime(boolean includeAudio) {
        return nContentMaxTime(mNativeManager, mCompositeId, includeAudio);
    }

    private static native String nAddNewGroup(long nativeEditContext, String compositeId);
    private static native boolean nHasGroup(long nativeEditContext, String compositeId, String groupId);
    private static native String nCreateMediaTrack(long nativeEditContext, String compositeId, String path);
    private static native String nCloneTrack(long nativeEditContext, String compositeId, String trackId);
    private static native void nDeleteTrack(long nativeEditContext, String compositeId, String trackId);
    private static native double nDuration(long nativeEditContext, String compositeId);
    private static native void nSetDuration(long nativeEditContext, String compositeId, double duration);
    private static native double nContentMaxTime(long nativeEditContext, String compositeId, boolean includeAudio);
}
