package com.quaveren.jijian.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.util.Size;

import java.util.concurrent.Executor;

/**
 * Takes frames of a video every intervalMs from its start, centre-cropped to the thumb size, and
 * hands each to the callback (on the given executor) with its index (0, 1, …).
 */
public class VideoFrameRetriever {
    public interface FrameCallback {
        void onGetFrame(Bitmap bitmap, int index);
    }

    private final String mPath;
    private int mIntervalMs = 1000;
    private Size mThumbSize;
    private FrameCallback mCallback;
    private Executor mExecutor;

    public VideoFrameRetriever(String path) {
        mPath = path;
    }

    public void setIntervalMs(int intervalMs) {
        mIntervalMs = intervalMs;
    }

    public void setThumbSize(Size size) {
        mThumbSize = size;
    }

    public void setFrameCallback(FrameCallback callback, Executor executor) {
        mCallback = callback;
        mExecutor = executor;
    }

    public void start() {
        Executor executor = mExecutor != null ? mExecutor : Runnable::run;
        executor.execute(this::retrieve);
    }

    private void retrieve() {
        if (mCallback == null || mIntervalMs <= 0)
            return;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mPath);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationMs = d == null ? 0 : Long.parseLong(d);
            int index = 0;
            for (long t = 0; t < durationMs || index == 0; t += mIntervalMs, index++) {
                Bitmap frame = retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null)
                    continue;
                mCallback.onGetFrame(mThumbSize == null ? frame : crop(frame, mThumbSize), index);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    static Bitmap crop(Bitmap frame, Size size) {
        int w = Math.max(1, size.getWidth()), h = Math.max(1, size.getHeight());
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        float scale = Math.max((float) w / frame.getWidth(), (float) h / frame.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((w - frame.getWidth() * scale) / 2f, (h - frame.getHeight() * scale) / 2f);
        new Canvas(out).drawBitmap(frame, m, null);
        return out;
    }
}
