package com.quaveren.sxvideoengine;

/**
 * Renders a committed template into a video file. audioPath, when not null, replaces the
 * template's own music. The listener is called on the main thread.
 */
public class SXTemplateRender {
    private long mNativeRender;
    private SXRenderListener mListener;

    public SXTemplateRender(SXTemplate template, String audioPath, String outputPath) {
        mNativeRender = nCreate(template.getNativeTemplate(), audioPath, outputPath);
    }

    public void setRenderListener(SXRenderListener listener) {
        mListener = listener;
    }

    public void start() {
        if (mNativeRender != 0) {
            nStart(mNativeRender, mListener);
        }
    }

    /**
     * Stops the render; the partial file is removed and onCancel is called.
     */
    public void cancel() {
        if (mNativeRender != 0) {
            nCancel(mNativeRender);
        }
    }

    private static native long nCreate(long nativeTemplate, String audioPath, String outputPath);

    private static native void nStart(long nativeRender, SXRenderListener listener);

    private static native void nCancel(long nativeRender);
}
