/*
 * Forwards each sticker call, together with the handle given at construction, to a static native
 * method. Nothing is cached on the Java side, so each getter's answer comes from the native call
 * made at that moment, and a setter's change is seen by the next getter only through native state.
 */
package com.quaveren.sxvideoengine;

/**
 * The stickers of a camera template, addressed by sticker id. Points are in output pixels, angles
 * in degrees; a sticker's sources are addressed by their index in it.
 */
public class SXStickerManager {
    /**
     * Handle passed into every native call. Only the constructor sets it, and no method of this
     * class replaces or frees it.
     */
    private long mNativeManager;

    /**
     * Package-private, so only code in this package can wrap a handle in a manager.
     */
    SXStickerManager(long nativeManager) {
        mNativeManager = nativeManager;
    }

    /**
     * The id of the top sticker under the point, or null.
     */
    public String getStickerAtPoint(float x, float y) {
        return nStickerAtPoint(mNativeManager, x, y);
    }

    /**
     * The four corners (x0, y0, ... x3, y3), or null when there is no such sticker.
     */
    public float[] getStickerBoundingBox(String stickerId) {
        return nStickerBoundingBox(mNativeManager, stickerId);
    }

    /**
     * The getter and setter use the same degree unit, so a value read here can be passed back to
     * setStickerRotation as it is.
     */
    public float getStickerRotation(String stickerId) {
        return nStickerRotation(mNativeManager, stickerId);
    }

    public void setStickerRotation(String stickerId, float rotation) {
        nSetStickerRotation(mNativeManager, stickerId, rotation);
    }

    public float[] getStickerScale(String stickerId) {
        return nStickerScale(mNativeManager, stickerId);
    }

    /**
     * scaleX and scaleY are passed separately, so a sticker can be stretched unevenly.
     * getStickerScale answers with a float array rather than one value.
     */
    public void setStickerScale(String stickerId, float scaleX, float scaleY) {
        nSetStickerScale(mNativeManager, stickerId, scaleX, scaleY);
    }

    public void stickerTranslate(String stickerId, float dx, float dy) {
        nStickerTranslate(mNativeManager, stickerId, dx, dy);
    }

    public void removeSticker(String stickerId) {
        nRemoveSticker(mNativeManager, stickerId);
    }

    /**
     * The three source methods take a sticker id and a source index together. The index counts
     * within that sticker, not across all stickers.
     */
    public void sourceTranslate(String stickerId, int sourceIndex, float dx, float dy) {
        nSourceTranslate(mNativeManager, stickerId, sourceIndex, dx, dy);
    }

    public void sourceScale(String stickerId, int sourceIndex, float scaleX, float scaleY) {
        nSourceScale(mNativeManager, stickerId, sourceIndex, scaleX, scaleY);
    }

    public void sourceRotate(String stickerId, int sourceIndex, float degrees) {
        nSourceRotate(mNativeManager, stickerId, sourceIndex, degrees);
    }

    /**
     * Each native method is static and takes the handle explicitly, so this object adds nothing to
     * the native state beyond mNativeManager.
     */
    private static native String nStickerAtPoint(long nativeManager, float x, float y);

    private static native float[] nStickerBoundingBox(long nativeManager, String stickerId);

    private static native float nStickerRotation(long nativeManager, String stickerId);

    private static native void nSetStickerRotation(long nativeManager, String stickerId, float rotation);

    private static native float[] nStickerScale(long nativeManager, String stickerId);

    private static native void nSetStickerScale(long nativeManager, String stickerId, float scaleX, float scaleY);

    private static native void nStickerTranslate(long nativeManager, String stickerId, float dx, float dy);

    private static native void nRemoveSticker(long nativeManager, String stickerId);

    private static native void nSourceTranslate(long nativeManager, String stickerId, int sourceIndex, float dx, float dy);

    private static native void nSourceScale(long nativeManager, String stickerId, int sourceIndex, float scaleX, float scaleY);

    private static native void nSourceRotate(long nativeManager, String stickerId, int sourceIndex, float degrees);
}
