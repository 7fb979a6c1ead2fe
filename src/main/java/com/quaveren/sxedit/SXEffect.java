/*
 * Wraps a native effect handle together with the manager handle and the id of the track it belongs
 * to; each getter and setter forwards the effect handle to a static native. Subclasses made by the
 * track classes add their type and extra attributes. Equality and hashing use only the effect
 * handle, so wrappers made by separate lookups compare equal when they address one effect.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXEffectType;

/**
 * An effect on a track, addressed by its native handle. Start time and duration are in seconds
 * relative to the track. The id is read when the wrapper is made and kept after the effect is
 * removed, so that views can still find the effect by it.
 */
public abstract class SXEffect {
    protected long mNativeEffect;
    protected long mNativeManager;
    protected String mTargetId;
    protected String mEffectId;

    SXEffect(long nativeEffect, long nativeEditContext, String targetId) {
        mNativeEffect = nativeEffect;
        mNativeManager = nativeEditContext;
        mTargetId = targetId;
        // A zero handle skips the native call and leaves the id null.
        mEffectId = nativeEffect != 0 ? nEffectId(nativeEffect) : null;
    }

    public abstract SXEffectType getType();

    public long getNativeEffect() {
        return mNativeEffect;
    }

    public String getEffectId() {
        return mEffectId;
    }

    public double getStartTime() {
        return nStartTime(mNativeEffect);
    }

    public void setStartTime(double startTime) {
        nSetStartTime(mNativeEffect, startTime);
    }

    public double getDuration() {
        return nDuration(mNativeEffect);
    }

    public void setDuration(double duration) {
        nSetDuration(mNativeEffect, duration);
    }

    public void setDurationOfOneCycle(double duration) {
        nSetDurationOfOneCycle(mNativeEffect, duration);
    }

    public SXEffectTimeFollowType getEffectFollowType() {
        // Engine integers map to enum constants by position, so SXEffectTimeFollowType must keep
        // the engine's order; setEffectFollowType writes the ordinal back the same way.
        return SXEffectTimeFollowType.values()[nFollowType(mNativeEffect)];
    }

    public void setEffectFollowType(SXEffectTimeFollowType type) {
        nSetFollowType(mNativeEffect, type.ordinal());
    }

    public boolean setResource(SXResource resource) {
        // A zero effect handle or an invalid resource returns false without calling the engine.
        if (mNativeEffect != 0 && resource.isValid()) {
            return nSetResource(mNativeEffect, resource.getNativeResource());
        }
        return false;
    }

    public SXResource getResource() {
        // Both a zero effect handle and a zero resource from the engine give null.
        long res = mNativeEffect != 0 ? nResource(mNativeEffect) : 0;
        return res != 0 ? new SXResource(res) : null;
    }

    /**
     * The same native effect; wrappers are made anew on every lookup.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SXEffect && ((SXEffect) o).mNativeEffect == mNativeEffect;
    }

    @Override
    public int hashCode() {
        // Hashes the same handle equals compares, keeping the two consistent for use in hash sets
        // and maps.
        return Long.hashCode(mNativeEffect);
    }

    private static native String nEffectId(long nativeEffect);
    private static native double nStartTime(long nativeEffect);
    private static native void nSetStartTime(long nativeEffect, double startTime);
    private static native double nDuration(long nativeEffect);
    private static native void nSetDuration(long nativeEffect, double duration);
    private static native void nSetDurationOfOneCycle(long nativeEffect, double duration);
    private static native int nFollowType(long nativeEffect);
    private static native void nSetFollowType(long nativeEffect, int followType);
    private static native boolean nSetResource(long nativeEffect, long resource);
    private static native long nResource(long nativeEffect);
}
