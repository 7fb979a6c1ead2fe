/*
 * Owns one native editing context: the constructor gets its handle from nCreate, destroy releases
 * it, and every other method forwards that handle with its arguments to a static native. String
 * ids coming back are wrapped in SXTrackGroup, SXComposite or track objects that copy the handle
 * and keep the id, so destroy zeroes the handle here but not in wrappers already handed out.
 * Playback runs through a display surface, the listeners and start, pause and seek, while render
 * writes the edit to a file. toJson and the json constructor let an edit be saved and rebuilt.
 */
package com.quaveren.sxedit;

import android.graphics.Bitmap;
import android.view.Surface;

import com.quaveren.sxedit.util.PointF;
import com.quaveren.sxedit.util.Size;

/**
 * The editor: groups of tracks on one timeline, played, previewed and rendered by the engine.
 * Callbacks come on the main thread.
 */
public class SXEditManager {

    public interface PlayerStateListener {
        void onPlayFrame(int frameIndex, double currentTime);

        void onPlayFinished();
    }

    public interface RenderListener {
        /** progress 0..1 */
        void renderProgress(float progress);

        void renderFinished(String outputPath);
    }

    public interface UpdateListener {
        void onUpdateFinish();
    }

    public interface CaptureFrameListener {
        void onCaptured(Bitmap bitmap);
    }

    /**
     * Native context handle from nCreate; destroy sets it to 0, and both destroy and isPlaying
     * check for 0 before calling native code.
     */
    private long mNativeManager;

    public SXEditManager(SXEditOptions options) {
        this(options, null);
    }

    /**
     * Rebuilds the edit saved by toJson (same ids) when json is given.
     */
    public SXEditManager(SXEditOptions options, String json) {
        // Reads the options' package-private fields directly; the font file is null and the source
        // manager flag false unless their setters were called before this point.
        mNativeManager = nCreate(options.mLicense, options.mWidth, options.mHeight, options.mFps,
                options.mFontFile, options.mEnableSourceManager, json);
    }

    public void destroy() {
        // The zero check lets destroy run twice: the second call finds 0 and does nothing.
        if (mNativeManager != 0) {
            nDestroy(mNativeManager);
            mNativeManager = 0;
        }
    }

    public Size getSize() {
        int[] size = nSize(mNativeManager);
        // The native array holds width then height; a null array gives a null Size.
        return size != null ? new Size(size[0], size[1]) : null;
    }

    public int getFps() {
        return nFps(mNativeManager);
    }

    public SXTrackGroup addNewGroup() {
        // Passes -1 so the new group is appended on top, the case addNewGroupAt describes.
        return addNewGroupAt(-1);
    }

    /**
     * Inserts a group at the given layer index (clamped; -1 appends on top).
     */
    public SXTrackGroup addNewGroupAt(int index) {
        String id = nAddNewGroupAt(mNativeManager, index);
        return id != null ? new SXTrackGroup(mNativeManager, id) : null;
    }

    public SXTrackGroup getGroup(String groupId) {
        // Checks existence first, so an unknown id gives null; each call builds a new wrapper
        // around the same group.
        return nHasGroup(mNativeManager, groupId) ? new SXTrackGroup(mNativeManager, groupId) : null;
    }

    public void deleteGroup(String groupId) {
        nDeleteGroup(mNativeManager, groupId);
    }

    public SXComposite createComposite(int width, int height, double duration) {
        String id = nCreateComposite(mNativeManager, width, height, duration);
        // A null id means the composite was not created and gives null.
        return id != null ? new SXComposite(mNativeManager, id) : null;
    }

    public SXComposite getComposite(String compositeId) {
        return nHasComposite(mNativeManager, compositeId) ? new SXComposite(mNativeManager, compositeId) : null;
    }

    public SXMediaTrack createMediaTrack(String path) {
        // Path and resource are exclusive here: this passes a path with resource 0, while the
        // resource variants pass a null path with the resource's handle. The cast throws
        // ClassCastException if SXTrack.create returns another track class.
        return (SXMediaTrack) SXTrack.create(mNativeManager, nCreateMediaTrack(mNativeManager, path, 0));
    }

    public SXMediaTrack createMediaTrackWithResource(SXResource resource) {
        return (SXMediaTrack) SXTrack.create(mNativeManager, nCreateMediaTrack(mNativeManager, null, resource.getNativeResource()));
    }

    public SXAudioTrack createAudioTrack(String path, int index) {
        return (SXAudioTrack) SXTrack.create(mNativeManager, nCreateAudioTrack(mNativeManager, path));
    }

    public SXStickerTrack createStickerTrack(String path, int index) {
        return (SXStickerTrack) SXTrack.create(mNativeManager, nCreateStickerTrack(mNativeManager, path, 0));
    }

    public SXStickerTrack createStickerTrack(SXResource resource, int index) {
        return (SXStickerTrack) SXTrack.create(mNativeManager, nCreateStickerTrack(mNativeManager, null, resource.getNativeResource()));
    }

    public SXTextTrack createTextTrack(double duration) {
        return (SXTextTrack) SXTrack.create(mNativeManager, nCreateTextTrack(mNativeManager, duration));
    }

    public SXTrack getTrack(String trackId) {
        // No existence check is made here, unlike getGroup and getComposite; the id goes straight
        // to SXTrack.create.
        return SXTrack.create(mNativeManager, trackId);
    }

    public SXTrack cloneTrack(String trackId) {
        // The id wrapped is the one the engine returns for the copy, not trackId.
        return SXTrack.create(mNativeManager, nCloneTrack(mNativeManager, trackId));
    }

    public void deleteTrack(String trackId) {
        nDeleteTrack(mNativeManager, trackId);
    }

    public double getDuration() {
        return nDuration(mNativeManager);
    }

    public void setDuration(double duration) {
        nSetDuration(mNativeManager, duration);
    }

    /**
     * End of the last editor track; audio tracks count only when includeAudio is set.
     */
    public double getContentMaxTime(boolean includeAudio) {
        return nContentMaxTime(mNativeManager, includeAudio);
    }

    public void setBackgroundColor(int color) {
        // Splits a packed colour int into bytes, dropping the alpha byte: 0xFF3366CC gives red
        // 0x33/255 = 0.2, green 0x66/255 = 0.4, blue 0xCC/255 = 0.8.
        nSetBackgroundColor(mNativeManager, ((color >> 16) & 0xFF) / 255.0f, ((color >> 8) & 0xFF) / 255.0f, (color & 0xFF) / 255.0f);
    }

    public void setBackgroundColor(float r, float g, float b) {
        nSetBackgroundColor(mNativeManager, r, g, b);
    }

    /**
     * The topmost visible track under the canvas point: mode 0 looks at media tracks, any other
     * mode at text, sticker and template tracks.
     */
    public SXTrack hitTest(PointF point, int mode) {
        // The engine answers with a track id, which is wrapped like any other lookup result.
        return SXTrack.create(mNativeManager, nHitTest(mNativeManager, point.x, point.y, mode));
    }

    public void setDisplaySurface(Surface surface) {
        nSetDisplaySurface(mNativeManager, surface);
    }

    public void surfaceChanged(Surface surface, int width, int height) {
        nSurfaceChanged(mNativeManager, surface, width, height);
    }

    public void surfaceDestroyed() {
        // Detaching is the same native call as setDisplaySurface, made with a null surface.
        nSetDisplaySurface(mNativeManager, null);
    }

    public void setPlayStateListener(PlayerStateListener listener) {
        // The listener object itself is handed to the engine, which makes the callbacks.
        nSetPlayStateListener(mNativeManager, listener);
    }

    public void setRenderListener(RenderListener listener) {
        nSetRenderListener(mNativeManager, listener);
    }

    public void start() {
        nStart(mNativeManager);
    }

    public void pause() {
        nPause(mNativeManager);
    }

    public boolean isPlaying() {
        // After destroy the handle is 0, so this reports false without calling the engine.
        return mNativeManager != 0 && nIsPlaying(mNativeManager);
    }

    public void seek(double time) {
        nSeek(mNativeManager, time);
    }

    public void updateCurrentFrame() {
        // Same request without a listener: null goes to the engine, so no completion callback is
        // asked for.
        nUpdateCurrentFrame(mNativeManager, null);
    }

    public void updateCurrentFrame(UpdateListener listener) {
        nUpdateCurrentFrame(mNativeManager, listener);
    }

    public void captureCurrentFrame(CaptureFrameListener listener) {
        nCaptureCurrentFrame(mNativeManager, listener);
    }

    public void sendActionToRenderThread(Runnable action) {
        nSendActionToRenderThread(mNativeManager, action);
    }

    /**
     * Renders the whole edit to an MP4 file at path; progress and the end come to the render
     * listener.
     */
    public void render(String path) {
        // Progress and completion reach only the listener registered through setRenderListener.
        nRender(mNativeManager, path);
    }

    public void cancelRender() {
        nCancelRender(mNativeManager);
    }

    public String toJson() {
        // The string is what the two-argument constructor takes to rebuild this edit with the same
        // ids.
        return nToJson(mNativeManager);
    }

    /**
     * Each native takes the context handle first; string ids go to and from the engine, and a null
     * id is how the wrapper methods above detect a failed add or create.
     */
    private static native long nCreate(String license, int width, int height, int fps, String fontFile, boolean enableSourceManager, String json);
    private static native void nDestroy(long nativeEditContext);
    private static native int[] nSize(long nativeEditContext);
    private static native int nFps(long nativeEditContext);
    private static native String nAddNewGroupAt(long nativeEditContext, int index);
    private static native boolean nHasGroup(long nativeEditContext, String groupId);
    private static native void nDeleteGroup(long nativeEditContext, String groupId);
    private static native String nCreateComposite(long nativeEditContext, int width, int height, double duration);
    private static native boolean nHasComposite(long nativeEditContext, String compositeId);
    private static native String nCreateMediaTrack(long nativeEditContext, String path, long resource);
    private static native String nCreateAudioTrack(long nativeEditContext, String path);
    private static native String nCreateStickerTrack(long nativeEditContext, String path, long resource);
    private static native String nCreateTextTrack(long nativeEditContext, double duration);
    private static native String nCloneTrack(long nativeEditContext, String trackId);
    private static native void nDeleteTrack(long nativeEditContext, String trackId);
    private static native double nDuration(long nativeEditContext);
    private static native void nSetDuration(long nativeEditContext, double duration);
    private static native double nContentMaxTime(long nativeEditContext, boolean includeAudio);
    private static native void nSetBackgroundColor(long nativeEditContext, float r, float g, float b);
    private static native String nHitTest(long nativeEditContext, float x, float y, int mode);
    private static native void nSetDisplaySurface(long nativeEditContext, Surface surface);
    private static native void nSurfaceChanged(long nativeEditContext, Surface surface, int width, int height);
    private static native void nSetPlayStateListener(long nativeEditContext, PlayerStateListener listener);
    private static native void nSetRenderListener(long nativeEditContext, RenderListener listener);
    private static native void nStart(long nativeEditContext);
    private static native void nPause(long nativeEditContext);
    private static native boolean nIsPlaying(long nativeEditContext);
    private static native void nSeek(long nativeEditContext, double time);
    private static native void nUpdateCurrentFrame(long nativeEditContext, UpdateListener listener);
    private static native void nCaptureCurrentFrame(long nativeEditContext, CaptureFrameListener listener);
    private static native void nSendActionToRenderThread(long nativeEditContext, Runnable action);
    private static native void nRender(long nativeEditContext, String path);
    private static native void nCancelRender(long nativeEditContext);
    private static native String nToJson(long nativeEditContext);
}
