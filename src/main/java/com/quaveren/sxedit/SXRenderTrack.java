/*
 * Base wrapper for canvas-drawn tracks: each getter and setter passes the manager handle, owner
 * type value and track id to a static native, with no state kept in Java. Keyframes are sent to
 * the engine per SXKeyframeType ordinal and time in ms; adding sends a vec2 flag saying whether
 * one or two values count, and getKeyframes unpacks the engine's flat array back into
 * SXKeyframeData objects sorted by time. It also declares the package-level effect natives that
 * subclasses use to add, copy, remove and list effects.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXKeyframeType;
import com.quaveren.sxedit.types.SXProgressInterpolatorType;
import com.quaveren.sxedit.util.PointF;

import java.util.Map;
import java.util.TreeMap;

/**
 * A track drawn on the canvas: position (canvas pixels of its centre), scale, rotation (degrees),
 * flips, opacity and keyframes (keyed by ms from the track's start time).
 */
public class SXRenderTrack extends SXTrack {

    /**
     * Immutable keyframe value; getKeyframes fills exactly one of the two value fields, chosen by
     * the vec2 flag.
     */
    public static class SXKeyframeData {
        private final PointF mVec2Value;
        private final Float mFloatValue;
        private final SXProgressInterpolatorType mInterpolatorType;

        SXKeyframeData(PointF vec2Value, Float floatValue, SXProgressInterpolatorType interpolatorType) {
            mVec2Value = vec2Value;
            mFloatValue = floatValue;
            mInterpolatorType = interpolatorType;
        }

        /** null for a one-value keyframe */
        public PointF getVec2Value() {
            return mVec2Value;
        }

        /** null for a two-value keyframe */
        public Float getFloatValue() {
            return mFloatValue;
        }

        public SXProgressInterpolatorType getInterpolatorType() {
            return mInterpolatorType;
        }
    }

    SXRenderTrack(long nativeEditContext, String trackId, SXTrack.SXTrackOwnerType ownType) {
        super(nativeEditContext, trackId, ownType);
    }

    public float[] getPosition() {
        return nPosition(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setPosition(float[] position) {
        // Needs at least x and y; a null or shorter array is ignored and extra entries are not
        // read.
        if (position != null && position.length >= 2) {
            nSetPosition(mNativeManager, mOwnType.value, mTrackID, position[0], position[1]);
        }
    }

    public float[] getScale() {
        // The engine's array is returned as is; nothing is copied or checked here.
        return nScale(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setScale(float scaleX, float scaleY) {
        nSetScale(mNativeManager, mOwnType.value, mTrackID, scaleX, scaleY);
    }

    public float getRotation() {
        return nRotation(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setRotation(float rotation) {
        nSetRotation(mNativeManager, mOwnType.value, mTrackID, rotation);
    }

    public float getOpacity() {
        return nOpacity(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setOpacity(float opacity) {
        nSetOpacity(mNativeManager, mOwnType.value, mTrackID, opacity);
    }

    /**
     * 3x3 matrix (android.graphics.Matrix value order) from the track's content, centred on
     * (0, 0), to canvas pixels: scale and flips, then rotation, then the position.
     */
    public float[] getTransform() {
        // The nine values can be loaded with Matrix.setValues to map content points onto the
        // canvas.
        return nTransform(mNativeManager, mOwnType.value, mTrackID);
    }

    public boolean isHorizontalFlip() {
        return nIsHorizontalFlip(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setHorizontalFlip(boolean flip) {
        nSetHorizontalFlip(mNativeManager, mOwnType.value, mTrackID, flip);
    }

    public boolean isVerticalFlip() {
        return nIsVerticalFlip(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setVerticalFlip(boolean flip) {
        nSetVerticalFlip(mNativeManager, mOwnType.value, mTrackID, flip);
    }

    public void addKeyframeData(SXKeyframeType type, long time, PointF value, SXProgressInterpolatorType interpolator) {
        // vec2 is true and both coordinates are sent; a null interpolator sends ordinal 0, the
        // first SXProgressInterpolatorType constant.
        nAddKeyframe(mNativeManager, mOwnType.value, mTrackID, type.ordinal(), time, true, value.x, value.y,
                interpolator != null ? interpolator.ordinal() : 0);
    }

    public void addKeyframeData(SXKeyframeType type, long time, float value, SXProgressInterpolatorType interpolator) {
        // vec2 is false, the value goes in x and y is sent as 0; a null interpolator sends ordinal
        // 0 as in the other overload.
        nAddKeyframe(mNativeManager, mOwnType.value, mTrackID, type.ordinal(), time, false, value, 0,
                interpolator != null ? interpolator.ordinal() : 0);
    }

    public void removeKeyframeData(SXKeyframeType type, long time) {
        // The keyframe is named by type and time in ms, the same pair used when adding it.
        nRemoveKeyframe(mNativeManager, mOwnType.value, mTrackID, type.ordinal(), time);
    }

    public void clearKeyframes(SXKeyframeType type) {
        nClearKeyframes(mNativeManager, mOwnType.value, mTrackID, type.ordinal());
    }

    public int getKeyframeSize(SXKeyframeType type) {
        return nKeyframeSize(mNativeManager, mOwnType.value, mTrackID, type.ordinal());
    }

    /**
     * Keyframes of one type by time; null when there are none.
     */
    public Map<Long, SXKeyframeData> getKeyframes(SXKeyframeType type) {
        // Native layout per keyframe: time, vec2 (1/0), x, y, interpolator ordinal.
        double[] data = nKeyframes(mNativeManager, mOwnType.value, mTrackID, type.ordinal());
        if (data == null || data.length == 0) {
            // An absent or empty array gives null, not an empty map.
            return null;
        }
        // A TreeMap keeps the keyframes sorted by time whatever order the engine sends them in.
        Map<Long, SXKeyframeData> keyframes = new TreeMap<>();
        SXProgressInterpolatorType[] interpolators = SXProgressInterpolatorType.values();
        // Steps five values at a time and stops when fewer than five remain: data {0, 1, 100, 200,
        // 0, 500, 0, 0.5, 0, 2} gives a two-value keyframe (100, 200) at 0 ms and a one-value 0.5
        // at 500 ms, with interpolator ordinals 0 and 2; a trailing partial group is skipped.
        for (int i = 0; i + 4 < data.length; i += 5) {
            // The stored ordinal indexes values(), so the enum order must match the engine's.
            SXProgressInterpolatorType interpolator = interpolators[(int) data[i + 4]];
            // The time is cast from double to long, dropping any fraction; a repeated time keeps
            // the last entry.
            keyframes.put((long) data[i], data[i + 1] != 0
                    ? new SXKeyframeData(new PointF((float) data[i + 2], (float) data[i + 3]), null, interpolator)
                    : new SXKeyframeData(null, (float) data[i + 2], interpolator));
        }
        return keyframes;
    }

    /**
     * Transform, flip and keyframe natives keyed by manager handle, owner type value and track id.
     */
    private static native float[] nPosition(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetPosition(long nativeEditContext, int ownerType, String trackId, float x, float y);
    private static native float[] nScale(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetScale(long nativeEditContext, int ownerType, String trackId, float scaleX, float scaleY);
    private static native float nRotation(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetRotation(long nativeEditContext, int ownerType, String trackId, float rotation);
    private static native float nOpacity(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetOpacity(long nativeEditContext, int ownerType, String trackId, float opacity);
    private static native float[] nTransform(long nativeEditContext, int ownerType, String trackId);
    private static native boolean nIsHorizontalFlip(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetHorizontalFlip(long nativeEditContext, int ownerType, String trackId, boolean flip);
    private static native boolean nIsVerticalFlip(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetVerticalFlip(long nativeEditContext, int ownerType, String trackId, boolean flip);
    private static native void nAddKeyframe(long nativeEditContext, int ownerType, String trackId, int type, long time, boolean vec2, float x, float y, int interpolator);
    private static native void nRemoveKeyframe(long nativeEditContext, int ownerType, String trackId, int type, long time);
    private static native void nClearKeyframes(long nativeEditContext, int ownerType, String trackId, int type);
    private static native int nKeyframeSize(long nativeEditContext, int ownerType, String trackId, int type);
    private static native double[] nKeyframes(long nativeEditContext, int ownerType, String trackId, int type);

    // Effects of a track, by SXEffectType ordinal; shared by media and sticker tracks.
    static native long nAddEffect(long nativeEditContext, int ownerType, String trackId, int effectType, String path, double duration, int index);
    /**
     * Adds a copy of the effect with this handle at index and returns the copy's handle.
     */
    static native long nAddEffectByCopy(long nativeEditContext, int ownerType, String trackId, long nativeEffect, int index);
    static native void nRemoveEffect(long nativeEditContext, int ownerType, String trackId, int effectType, String effectId);
    /**
     * Returns effect handles of one kind for the track, which the list methods wrap one by one.
     */
    static native long[] nEffects(long nativeEditContext, int ownerType, String trackId, int effectType);
}
