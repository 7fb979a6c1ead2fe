package com.quaveren.sxvideoengine;

/**
 * Progress of an SXTemplateRender. onUpdate gets a percentage (0-100); onFinish tells whether the
 * file was written and, when it was not, why.
 */
public interface SXRenderListener {
    void onStart();

    void onUpdate(int progress);

    void onFinish(boolean success, String message);

    void onCancel();
}
