/*
 * Media track wrapper: every method passes the manager handle, the owner type value and the track
 * id inherited from the track classes to a static native. Resource, speed, blend, mask, crop and
 * transition calls act on the track itself, while the effect methods work four kinds of effect
 * through the shared nAddEffect, nRemoveEffect and nEffects natives of SXRenderTrack, telling them
 * apart by SXEffectType ordinal. Setters that take objects check them for null or validity and
 * skip the native call otherwise, and the effect list methods build new wrappers on each call.
 */
package com.quaveren.sxedit;

import android.graphics.Matrix;

import com.quaveren.sxedit.types.SXBlendMode;
import com.quaveren.sxedit.types.SXEffectType;
import com.quaveren.sxedit.types.SXGenericEffectType;

import java.util.ArrayList;
import java.util.List;

/**
 * A video, image or composite on the canvas.
 */
public class SXMediaTrack extends SXRenderTrack {

    SXMediaTrack(long nativeEditContext, String trackId, SXTrack.SXTrackOwnerType ownType) {
        super(nativeEditContext, trackId, ownType);
        mTrackType = 0;
    }

    public SXResource getResource() {
        // A zero resource handle from the engine gives null rather than a wrapper.
        long res = nResource(mNativeManager, mOwnType.value, mTrackID);
        return res != 0 ? new SXResource(res) : null;
    }

    public void replaceMediaResource(SXResource resource) {
        // A null or invalid resource is ignored silently; the track keeps its current one.
        if (resource != null && resource.isValid()) {
            nReplaceResource(mNativeManager, mOwnType.value, mTrackID, resource.getNativeResource());
        }
    }

    public boolean isStaticImage() {
        return nIsStaticImage(mNativeManager, mOwnType.value, mTrackID);
    }

    /**
     * Centres the track and scales it to fit (or, with fill, to cover) the canvas, leaving the
     * given margin in percent of the canvas.
     */
    public void fitToComposite(boolean fill, int margin) {
        nFitToComposite(mNativeManager, mOwnType.value, mTrackID, fill, margin);
    }

    public double getSpeed() {
        // Read back as a double although setSpeed takes a float.
        return nSpeed(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setSpeed(float speed) {
        // Zero and negative speeds are dropped here, so setSpeed(0) or setSpeed(-1) leaves the
        // speed unchanged.
        if (speed > 0) {
            nSetSpeed(mNativeManager, mOwnType.value, mTrackID, speed);
        }
    }

    public void setSpeedByCurve(SXShape curve, int mode) {
        if (curve != null) {
            // The curve goes to the engine as SXShape's command array; mode is passed through
            // uninterpreted by this class.
            nSetSpeedByCurve(mNativeManager, mOwnType.value, mTrackID, curve.getCommands(), mode);
        }
    }

    public SXAudio getAudio() {
        // No native call: the SXAudio wrapper just gets the same manager handle, owner type value
        // and track id.
        return new SXAudio(mNativeManager, mOwnType.value, mTrackID);
    }

    public SXBlendMode getBlendMode() {
        // The engine integer indexes SXBlendMode.values(), and setBlendMode writes the ordinal, so
        // the enum order must match the engine's.
        return SXBlendMode.values()[nBlendMode(mNativeManager, mOwnType.value, mTrackID)];
    }

    public void setBlendMode(SXBlendMode mode) {
        if (mode != null) {
            nSetBlendMode(mNativeManager, mOwnType.value, mTrackID, mode.ordinal());
        }
    }

    public void setMaskShape(SXShape shape) {
        // A null shape does nothing here; removing the mask goes through removeMaskShape, which
        // sends a null array to the same native.
        if (shape != null) {
            nSetMaskShape(mNativeManager, mOwnType.value, mTrackID, shape.getCommands());
        }
    }

    /**
     * The mask as set, in the track's pixels from its top-left corner; null without a mask.
     */
    public SXShape getMaskShape() {
        float[] shape = nMaskShape(mNativeManager, mOwnType.value, mTrackID);
        return shape != null ? new SXShape(shape) : null;
    }

    public void removeMaskShape() {
        nSetMaskShape(mNativeManager, mOwnType.value, mTrackID, null);
    }

    /**
     * Shows only an area of the source, width x height pixels; the matrix takes the source's
     * pixels into the area's (for an area at x, y: a translate by -x, -y).
     */
    public void setCrop(int width, int height, Matrix matrix) {
        if (matrix != null) {
            // The matrix is sent as its nine getValues entries. For a 640 x 360 area at (100, 50):
            // setTranslate(-100, -50), then setCrop(640, 360, matrix). A null matrix leaves the
            // crop unchanged.
            float[] values = new float[9];
            matrix.getValues(values);
            nSetCrop(mNativeManager, mOwnType.value, mTrackID, width, height, values);
        }
    }

    public boolean isInverseMaskShape() {
        return nIsInverseMask(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setInverseMaskShape(boolean inverse) {
        nSetInverseMask(mNativeManager, mOwnType.value, mTrackID, inverse);
    }

    /**
     * The transition plays over the end of this track into the next one of its group.
     */
    public void setTransition(String path, double duration) {
        nSetTransition(mNativeManager, mOwnType.value, mTrackID, path, duration);
    }

    public boolean hasTransition() {
        // A transition exists when the engine has a non-zero transition resource handle.
        return nTransitionResource(mNativeManager, mOwnType.value, mTrackID) != 0;
    }

    public void removeTransition() {
        // Removal is the setTransition native with a null path and zero duration.
        nSetTransition(mNativeManager, mOwnType.value, mTrackID, null, 0);
    }

    public double getTransitionDuration() {
        return nTransitionDuration(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setTransitionDuration(double duration) {
        nSetTransitionDuration(mNativeManager, mOwnType.value, mTrackID, duration);
    }

    public SXResource getTransitionResource() {
        // Without a transition the wrapper has handle 0 and an empty path (TransitionFragment reads it unchecked).
        return new SXResource(nTransitionResource(mNativeManager, mOwnType.value, mTrackID));
    }

    public SXFilterEffect addFilter(String path, int duration, int index) {
        long e = nAddEffect(mNativeManager, mOwnType.value, mTrackID, SXEffectType.FILTER.ordinal(), path, duration, index);
        // The int duration widens to the double the shared native takes; a zero handle gives null.
        return e != 0 ? new SXFilterEffect(e, mNativeManager, mTrackID) : null;
    }

    public void addFilterByCopy(SXFilterEffect effect, int index) {
        if (effect != null) {
            // The copy's handle returned by the native is discarded, so read getFilters to get a
            // wrapper for it; a null effect is ignored.
            nAddEffectByCopy(mNativeManager, mOwnType.value, mTrackID, effect.getNativeEffect(), index);
        }
    }

    public void removeFilter(String effectId) {
        // Removes by effect id within the filter kind only.
        nRemoveEffect(mNativeManager, mOwnType.value, mTrackID, SXEffectType.FILTER.ordinal(), effectId);
    }

    public List<SXFilterEffect> getFilters() {
        List<SXFilterEffect> list = new ArrayList<>();
        // Each handle the engine lists becomes a new wrapper tied to this track id; compare them
        // with equals, which goes by handle.
        for (long e : nEffects(mNativeManager, mOwnType.value, mTrackID, SXEffectType.FILTER.ordinal())) {
            list.add(new SXFilterEffect(e, mNativeManager, mTrackID));
        }
        return list;
    }

    public SXGenericEffect addGenericEffect(SXGenericEffectType type, double duration, int index) {
        // The generic kind goes over as an SXGenericEffectType ordinal, which getGenericEffectType
        // later reads back the same way.
        long e = nAddGenericEffect(mNativeManager, mOwnType.value, mTrackID, type.ordinal(), duration, index);
        return e != 0 ? new SXGenericEffect(e, mNativeManager, mTrackID) : null;
    }

    public void addGenericEffectByCopy(SXGenericEffect effect, int index) {
        if (effect != null) {
            // Same copy native as addFilterByCopy; no effect type is passed, and the returned
            // handle is discarded.
            nAddEffectByCopy(mNativeManager, mOwnType.value, mTrackID, effect.getNativeEffect(), index);
        }
    }

    public void removeGenericEffect(String effectId) {
        nRemoveEffect(mNativeManager, mOwnType.value, mTrackID, SXEffectType.GENERIC_EFFECT.ordinal(), effectId);
    }

    public List<SXGenericEffect> getGenericEffects() {
        List<SXGenericEffect> list = new ArrayList<>();
        // Same listing as getFilters, selected by the generic effect ordinal.
        for (long e : nEffects(mNativeManager, mOwnType.value, mTrackID, SXEffectType.GENERIC_EFFECT.ordinal())) {
            list.add(new SXGenericEffect(e, mNativeManager, mTrackID));
        }
        return list;
    }

    public SXVideoEffect addVideoEffect(String path, double duration, int index) {
        long e = nAddEffect(mNativeManager, mOwnType.value, mTrackID, SXEffectType.VIDEO_EFFECT.ordinal(), path, duration, index);
        // Unlike filters and animations, the duration here is already a double.
        return e != 0 ? new SXVideoEffect(e, mNativeManager, mTrackID) : null;
    }

    public void removeVideoEffect(String effectId) {
        nRemoveEffect(mNativeManager, mOwnType.value, mTrackID, SXEffectType.VIDEO_EFFECT.ordinal(), effectId);
    }

    public List<SXVideoEffect> getVideoEffects() {
        List<SXVideoEffect> list = new ArrayList<>();
        for (long e : nEffects(mNativeManager, mOwnType.value, mTrackID, SXEffectType.VIDEO_EFFECT.ordinal())) {
            list.add(new SXVideoEffect(e, mNativeManager, mTrackID));
        }
        return list;
    }

    public SXAnimationEffect addAnimation(String path, int duration, int index) {
        long e = nAddEffect(mNativeManager, mOwnType.value, mTrackID, SXEffectType.ANIMATION.ordinal(), path, duration, index);
        // Duration is an int here, widened to double for the shared native as in addFilter.
        return e != 0 ? new SXAnimationEffect(e, mNativeManager, mTrackID) : null;
    }

    public void removeAnimation(String effectId) {
        nRemoveEffect(mNativeManager, mOwnType.value, mTrackID, SXEffectType.ANIMATION.ordinal(), effectId);
    }

    public List<SXAnimationEffect> getAnimations() {
        List<SXAnimationEffect> list = new ArrayList<>();
        for (long e : nEffects(mNativeManager, mOwnType.value, mTrackID, SXEffectType.ANIMATION.ordinal())) {
            // Wrappers are rebuilt on each call, like getFilters.
            list.add(new SXAnimationEffect(e, mNativeManager, mTrackID));
        }
        return list;
    }

    /**
     * Track-level natives keyed by manager handle, owner type value and track id; effect natives
     * come from SXRenderTrack.
     */
    private static native long nResource(long nativeEditContext, int ownerType, String trackId);
    private static native void nReplaceResource(long nativeEditContext, int ownerType, String trackId, long resource);
    private static native boolean nIsStaticImage(long nativeEditContext, int ownerType, String trackId);
    private static native void nFitToComposite(long nativeEditContext, int ownerType, String trackId, boolean fill, int margin);
    private static native void nSetSpeedByCurve(long nativeEditContext, int ownerType, String trackId, float[] curve, int mode);
    private static native int nBlendMode(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetBlendMode(long nativeEditContext, int ownerType, String trackId, int mode);
    private static native void nSetMaskShape(long nativeEditContext, int ownerType, String trackId, float[] shape);
    private static native float[] nMaskShape(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetCrop(long nativeEditContext, int ownerType, String trackId, int width, int height, float[] matrix);
    private static native boolean nIsInverseMask(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetInverseMask(long nativeEditContext, int ownerType, String trackId, boolean inverse);
    private static native void nSetTransition(long nativeEditContext, int ownerType, String trackId, String path, double duration);
    private static native long nTransitionResource(long nativeEditContext, int ownerType, String trackId);
    private static native double nTransitionDuration(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetTransitionDuration(long nativeEditContext, int ownerType, String trackId, double duration);
    private static native long nAddGenericEffect(long nativeEditContext, int ownerType, String trackId, int genericType, double duration, int index);
}
