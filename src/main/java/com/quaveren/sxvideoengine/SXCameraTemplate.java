/*
 * Holds a native handle built from a template folder and reads or writes ten beauty values through
 * one native getter and one native setter, with an int kind code choosing the value. All access
 * goes through get and set, which skip native code when the handle is 0: get then returns 0 and
 * set does nothing. Setters take ints that are widened to float; whiten, blur, small chin and
 * small face read back as floats, and the others are truncated to int.
 */
package com.quaveren.sxvideoengine;

/**
 * A camera effect read from its folder (beauty, face reshape, stickers), applied to a camera
 * template with SXTemplate.setCameraTemplate. Beauty values are kept by their kind.
 */
public class SXCameraTemplate {
    /**
     * Kind codes sent to native code; each getter and its setter must use the same code.
     */
    private static final int WHITEN = 0;
    private static final int BLUR_AMOUNT = 1;
    private static final int SMALL_CHIN = 2;
    private static final int BIG_EYE = 3;
    private static final int CHIN_STRENGTH = 4;
    private static final int SMALL_FACE = 5;
    private static final int SMALL_MOUTH = 6;
    private static final int NOSE_STRENGTH = 7;
    private static final int NOSE_WIDTH = 8;
    private static final int FOREHEAD_STRENGTH = 9;

    private long mNativeCameraTemplate;

    /**
     * If nCreate returns 0, each later call does nothing.
     */
    public SXCameraTemplate(String folder) {
        mNativeCameraTemplate = nCreate(folder);
    }

    long getNativeCameraTemplate() {
        return mNativeCameraTemplate;
    }

    /**
     * Only ever switches beauty on; nothing here sends false.
     */
    public void enableBeauty() {
        if (mNativeCameraTemplate != 0) {
            nEnableBeauty(mNativeCameraTemplate, true);
        }
    }

    public void setFaceReshapeEnable(boolean enable) {
        if (mNativeCameraTemplate != 0) {
            nSetFaceReshapeEnable(mNativeCameraTemplate, enable);
        }
    }

    public float getWhiten() {
        return get(WHITEN);
    }

    public void setWhiten(int value) {
        set(WHITEN, value);
    }

    public float getBlurAmount() {
        return get(BLUR_AMOUNT);
    }

    public void setBlurAmount(int value) {
        set(BLUR_AMOUNT, value);
    }

    public float getSmallChin() {
        return get(SMALL_CHIN);
    }

    public void setSmallChin(int value) {
        set(SMALL_CHIN, value);
    }

    public float getSmallFace() {
        return get(SMALL_FACE);
    }

    public void setSmallFace(int value) {
        set(SMALL_FACE, value);
    }

    /**
     * The cast drops any fraction, so a stored 2.7 reads back as 2.
     */
    public int getBigEye() {
        return (int) get(BIG_EYE);
    }

    public void setBigEye(int value) {
        set(BIG_EYE, value);
    }

    public int getChinStrength() {
        return (int) get(CHIN_STRENGTH);
    }

    public void setChinStrength(int value) {
        set(CHIN_STRENGTH, value);
    }

    public int getSmallMouth() {
        return (int) get(SMALL_MOUTH);
    }

    public void setSmallMouth(int value) {
        set(SMALL_MOUTH, value);
    }

    public int getNoseStrength() {
        return (int) get(NOSE_STRENGTH);
    }

    public void setNoseStrength(int value) {
        set(NOSE_STRENGTH, value);
    }

    public int getNoseWidth() {
        return (int) get(NOSE_WIDTH);
    }

    public void setNoseWidth(int value) {
        set(NOSE_WIDTH, value);
    }

    public int getForeHeadStrength() {
        return (int) get(FOREHEAD_STRENGTH);
    }

    public void setForeHeadStrength(int value) {
        set(FOREHEAD_STRENGTH, value);
    }

    private float get(int kind) {
        return mNativeCameraTemplate != 0 ? nBeautyValue(mNativeCameraTemplate, kind) : 0;
    }

    /**
     * value comes widened from the int setters, so 3 is sent as 3.0.
     */
    private void set(int kind, float value) {
        if (mNativeCameraTemplate != 0) {
            nSetBeautyValue(mNativeCameraTemplate, kind, value);
        }
    }

    private static native long nCreate(String folder);

    private static native void nEnableBeauty(long nativeCameraTemplate, boolean enable);

    private static native void nSetFaceReshapeEnable(long nativeCameraTemplate, boolean enable);

    private static native float nBeautyValue(long nativeCameraTemplate, int kind);

    private static native void nSetBeautyValue(long nativeCameraTemplate, int kind, float value);
}
