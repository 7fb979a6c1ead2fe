package com.quaveren.sxvideoengine;

import android.graphics.Bitmap;
import android.view.Surface;

/**
 * Plays a committed template on an SXPlayerSurfaceView. Positions are frame numbers. The listeners
 * are called on the main thread.
 */
public class SXTemplatePlayer {

    public interface PlayStateListener {
        void onProgressChanged(int frame);

        void onFinish();
    }

    public interface OnRecordFinishListener {
        void onRecordFinish(boolean success, int errorCode, String message);
    }

    public interface OnFrameCapturedListener {
        void onFrameCaptured(Bitmap bitmap);
    }

    private long mNativePlayer;

    SXTemplatePlayer(SXTemplate template, Surface surface) {
        mNativePlayer = nCreate(template.getNativeTemplate(), surface);
    }

    void setPlayStateListener(PlayStateListener listener) {
        if (mNativePlayer != 0) {
            nSetPlayStateListener(mNativePlayer, listener);
        }
    }

    void release() {
        if (mNativePlayer != 0) {
            nRelease(mNativePlayer);
            mNativePlayer = 0;
        }
    }

    public void start() {
        if (mNativePlayer != 0) {
            nStart(mNativePlayer);
        }
    }

    public void pause() {
        if (mNativePlayer != 0) {
            nPause(mNativePlayer);
        }
    }

    /**
     * Ends playback (and any recording) and goes back to the first frame.
     */
    public void stop() {
        if (mNativePlayer != 0) {
            nStop(mNativePlayer);
        }
    }

    public void seek(int frame) {
        if (mNativePlayer != 0) {
            nSeek(mNativePlayer, frame);
        }
    }

    public boolean isPlaying() {
        return mNativePlayer != 0 && nIsPlaying(mNativePlayer);
    }

    /**
     * Plays the audio file instead of the template's own music; it is not written to the template.
     */
    public void replaceAudio(String audioPath) {
        if (mNativePlayer != 0) {
            nReplaceAudio(mNativePlayer, audioPath);
        }
    }

    /**
     * Redraws the frame at the current position, e.g. after a stream value was changed.
     */
    public void updateCurrentFrame(boolean sync) {
        if (mNativePlayer != 0) {
            nUpdateCurrentFrame(mNativePlayer, sync);
        }
    }

    public void captureFrame(OnFrameCapturedListener listener) {
        if (mNativePlayer != 0) {
            nCaptureFrame(mNativePlayer, listener);
        }
    }

    /**
     * Records what the player shows, from now until stopRecord, into an MP4 at path.
     */
    public void startRecord(String path, boolean withAudio) {
        if (mNativePlayer != 0) {
            nStartRecord(mNativePlayer, path, withAudio);
        }
    }

    public void stopRecord(OnRecordFinishListener listener) {
        if (mNativePlayer != 0) {
            nStopRecord(mNativePlayer, listener);
        }
    }

    public boolean isRecording() {
        return mNativePlayer != 0 && nIsRecording(mNativePlayer);
    }

    private static native long nCreate(long nativeTemplate, Surface surface);

    private static native void nSetPlayStateListener(long nativePlayer, PlayStateListener listener);

    private static native void nRelease(long nativePlayer);

    private static native void nStart(long nativePlayer);

    private static native void nPause(long nativePlayer);

    private static native void nStop(long nativePlayer);

    private static native void nSeek(long nativePlayer, int frame);

    private static native boolean nIsPlaying(long nativePlayer);

    private static native void nReplaceAudio(long nativePlayer, String audioPath);

    private static native void nUpdateCurrentFrame(long nativePlayer, boolean sync);

    private static native void nCaptureFrame(long nativePlayer, OnFrameCapturedListener listener);

    private static native void nStartRecord(long nativePlayer, String path, boolean withAudio);

    private static native void nStopRecord(long nativePlayer, OnRecordFinishListener listener);

    private static native boolean nIsRecording(long nativePlayer);
}
