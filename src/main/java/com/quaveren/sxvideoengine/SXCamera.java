/*
 * Wraps a native camera handle created from the chosen size, frame rate, position and source type
 * codes. Each control method first checks the handle against 0 and does nothing when creation gave
 * none. getNativeCamera exposes the handle inside the package.
 */
package com.quaveren.sxvideoengine;

import android.content.Context;

/**
 * The device camera as a picture source for a camera template (SXTemplate.createCameraTemplate).
 */
public class SXCamera {
    static {
        System.loadLibrary("SXVideoSDK");
    }

    /**
     * Only one size is offered, and its width and height go straight to nCreate.
     */
    public enum SXCameraSize {
        k720x1280(720, 1280);

        final int width;
        final int height;

        SXCameraSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Only one frame rate exists, sent as 30 frames per second.
     */
    public enum SXCameraFrameRate {
        k30(30);

        final int fps;

        SXCameraFrameRate(int fps) {
            this.fps = fps;
        }
    }

    public enum SXCameraPosition {
        kBackCamera(0),
        kFrontCamera(1);

        final int value;

        SXCameraPosition(int value) {
            this.value = value;
        }
    }

    /**
     * Only the combined audio and video source exists, sent as code 3.
     */
    public enum SXCameraSourceType {
        kAudioAndVideo(3);

        final int value;

        SXCameraSourceType(int value) {
            this.value = value;
        }
    }

    private long mNativeCamera;

    public SXCamera(Context context, SXCameraSize size, SXCameraFrameRate frameRate, SXCameraPosition position, SXCameraSourceType sourceType) {
        mNativeCamera = nCreate(size.width, size.height, frameRate.fps, position.value, sourceType.value);
    }

    long getNativeCamera() {
        return mNativeCamera;
    }

    public void start() {
        if (mNativeCamera != 0) {
            nStart(mNativeCamera);
        }
    }

    public void stop() {
        if (mNativeCamera != 0) {
            nStop(mNativeCamera);
        }
    }

    public void enableTorch(boolean enable) {
        if (mNativeCamera != 0) {
            nEnableTorch(mNativeCamera, enable);
        }
    }

    public SXCameraPosition getPosition() {
        // The native side keeps the position code; an unknown code is the back camera.
        int value = mNativeCamera != 0 ? nPosition(mNativeCamera) : SXCameraPosition.kBackCamera.value;
        // With a 0 handle, no native call is made and the back camera's code 0 is used, so the
        // result is kBackCamera.
        return value == SXCameraPosition.kFrontCamera.value ? SXCameraPosition.kFrontCamera : SXCameraPosition.kBackCamera;
    }

    public void setPosition(SXCameraPosition position) {
        if (mNativeCamera != 0) {
            nSetPosition(mNativeCamera, position.value);
        }
    }

    public void setPortraitMattingEnabled(boolean enabled) {
        if (mNativeCamera != 0) {
            nSetPortraitMattingEnabled(mNativeCamera, enabled);
        }
    }

    private static native long nCreate(int width, int height, int fps, int position, int sourceType);

    private static native void nStart(long nativeCamera);

    private static native void nStop(long nativeCamera);

    private static native void nEnableTorch(long nativeCamera, boolean enable);

    private static native int nPosition(long nativeCamera);

    private static native void nSetPosition(long nativeCamera, int position);

    private static native void nSetPortraitMattingEnabled(long nativeCamera, boolean enabled);
}
