package com.quaveren.sxvideoengine;

import android.graphics.Point;
import android.graphics.PointF;

import com.quaveren.common.editable.SXEditable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A template read from its folder (config.json and assets/). Replacements, text cache and
 * watermark are set on it, then commit() prepares it for a player or a render. Durations are in
 * frames.
 */
public class SXTemplate {
    static {
        System.loadLibrary("SXVideoSDK");
    }

    /**
     * kForPreview may prepare sources at a reduced size; kForRender always uses the full output
     * size.
     */
    public enum TemplateUsage {
        kForPreview(0),
        kForRender(1);

        final int value;

        TemplateUsage(int value) {
            this.value = value;
        }
    }

    private long mNativeTemplate;

    public SXTemplate(String folder, TemplateUsage usage) {
        mNativeTemplate = nCreate(folder, usage.value);
    }

    private SXTemplate(long nativeTemplate) {
        mNativeTemplate = nativeTemplate;
    }

    /**
     * A template with no folder whose only source is the camera's live picture.
     */
    public static SXTemplate createCameraTemplate(int width, int height, int fps, SXCamera camera) {
        return new SXTemplate(nCreateCameraTemplate(width, height, fps, camera.getNativeCamera()));
    }

    public static String getVECurrentVersion() {
        return nVersion();
    }

    /**
     * Fonts used for template texts that name no font of their own. The list replaces the
     * previous one.
     */
    public static void setFontFiles(String[] fontFiles) {
        nSetFontFiles(fontFiles);
    }

    long getNativeTemplate() {
        return mNativeTemplate;
    }

    public void setReplaceableJson(String json) {
        // A null json (the callers' failure value) leaves the template's own assets in place.
        if (mNativeTemplate != 0 && json != null) {
            nSetReplaceableJson(mNativeTemplate, json);
        }
    }

    public void enableSourcePrepare() {
        if (mNativeTemplate != 0) {
            nEnableSourcePrepare(mNativeTemplate);
        }
    }

    public void setDrawTextCacheDir(String dir) {
        if (mNativeTemplate != 0) {
            nSetDrawTextCacheDir(mNativeTemplate, dir);
        }
    }

    public void commit() {
        if (mNativeTemplate != 0) {
            nCommit(mNativeTemplate);
        }
    }

    /**
     * position is in output pixels from the top-left corner, scale applies to the image's own
     * size. startFrame/endFrame limit when it shows; 0 and 0 mean the whole duration.
     */
    public void addWatermark(String path, Point position, PointF scale, int startFrame, int endFrame) {
        if (mNativeTemplate != 0) {
            nAddWatermark(mNativeTemplate, path, position.x, position.y, scale.x, scale.y, startFrame, endFrame);
        }
    }

    public int frameRate() {
        return mNativeTemplate != 0 ? nFrameRate(mNativeTemplate) : 0;
    }

    public int realDuration() {
        return mNativeTemplate != 0 ? nRealDuration(mNativeTemplate) : 0;
    }

    public int getOutputWidth() {
        return mNativeTemplate != 0 ? nOutputWidth(mNativeTemplate) : 0;
    }

    public int getOutputHeight() {
        return mNativeTemplate != 0 ? nOutputHeight(mNativeTemplate) : 0;
    }

    /**
     * The template's editable groups and properties, as its config describes them. The list is
     * new on every call.
     */
    public List<SXEditable> getEditableProperties() {
        if (mNativeTemplate == 0) {
            return new ArrayList<>();
        }
        SXEditable[] editables = nGetEditableProperties(mNativeTemplate);
        return editables != null ? new ArrayList<>(Arrays.asList(editables)) : new ArrayList<>();
    }

    /**
     * Sets the value of the stream at streamPath for the whole duration. Returns false when the
     * template has no such stream.
     */
    public boolean setStreamDefaultValue(String streamPath, float[] value) {
        return mNativeTemplate != 0 && nSetStreamDefaultValue(mNativeTemplate, streamPath, value);
    }

    public void setCameraTemplate(SXCameraTemplate cameraTemplate) {
        if (mNativeTemplate != 0) {
            nSetCameraTemplate(mNativeTemplate, cameraTemplate != null ? cameraTemplate.getNativeCameraTemplate() : 0);
        }
    }

    /**
     * null removes the filter.
     */
    public void setFilter(SXFilter filter) {
        if (mNativeTemplate != 0) {
            nSetFilter(mNativeTemplate, filter != null ? filter.getNativeFilter() : 0);
        }
    }

    public void setFilterAlpha(float alpha) {
        if (mNativeTemplate != 0) {
            nSetFilterAlpha(mNativeTemplate, alpha);
        }
    }

    public void release() {
        if (mNativeTemplate != 0) {
            nRelease(mNativeTemplate);
            mNativeTemplate = 0;
        }
    }

    private static native long nCreate(String folder, int usage);

    private static native long nCreateCameraTemplate(int width, int height, int fps, long nativeCamera);

    private static native String nVersion();

    private static native void nSetFontFiles(String[] fontFiles);

    private static native void nSetReplaceableJson(long nativeTemplate, String json);

    private static native void nEnableSourcePrepare(long nativeTemplate);

    private static native void nSetDrawTextCacheDir(long nativeTemplate, String dir);

    private static native void nCommit(long nativeTemplate);

    private static native void nAddWatermark(long nativeTemplate, String path, int x, int y, float scaleX, float scaleY, int startFrame, int endFrame);

    private static native int nFrameRate(long nativeTemplate);

    private static native int nRealDuration(long nativeTemplate);

    private static native int nOutputWidth(long nativeTemplate);

    private static native int nOutputHeight(long nativeTemplate);

    private static native SXEditable[] nGetEditableProperties(long nativeTemplate);

    private static native boolean nSetStreamDefaultValue(long nativeTemplate, String streamPath, float[] value);

    private static native void nSetCameraTemplate(long nativeTemplate, long nativeCameraTemplate);

    private static native void nSetFilter(long nativeTemplate, long nativeFilter);

    private static native void nSetFilterAlpha(long nativeTemplate, float alpha);

    private static native void nRelease(long nativeTemplate);
}
