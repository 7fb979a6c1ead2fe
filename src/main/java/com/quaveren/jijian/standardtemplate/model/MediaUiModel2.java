/*
 * Keeps one media slot's picture and replace settings. The constructor shows the template's
 * bundled bitmap when one is given, and setImageAssetWithRect or setVideoPath later swap in the
 * user's image or a video frame. Both paths go through AssetUi.setSourceBitmap, so mBitmap stays
 * small while mSourceScale and mImageMatrix keep working in full source pixels. draw paints that
 * bitmap clipped to the slot, or a grey box with a plus when there is none. getJSONObj writes the
 * file, image matrix, clip start, mute and matting flag as the slot's replace entry.
 */
package com.quaveren.jijian.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;

import com.quaveren.jijian.standardtemplate.util.Size;
import com.quaveren.jijian.standardtemplate.widget.AssetDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media slot (image or video). It starts with the template's own asset file.
 */
public class MediaUiModel2 extends MediaUiModel {
    /**
     * Longest side, in pixels, of a video frame kept for display; larger frames are scaled down in
     * setVideoPath.
     */
    private static final int MAX_SIDE = 1280;
    /**
     * Value of the ui object's "key", or null when absent; TemplateModel.searchWithUiKey matches
     * on it.
     */
    private final String mUiKey;
    /**
     * From ui "duration", falling back to the template's duration, in frames.
     */
    private final int mDuration;
    private boolean mMute = false;
    /**
     * Seconds into the chosen video where the slot starts; reset to 0 when an image is chosen, and
     * exported as clip_start.
     */
    private float mClipStart = 0f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MediaUiModel2(String path, JSONObject ui, Bitmap bitmap, AssetDelegate delegate, Size size, AssetModel assetModel) throws JSONException {
        super(path, ui, delegate, size, assetModel);
        mUiKey = ui.has("key") ? ui.getString("key") : null;
        mDuration = ui.optInt("duration", assetModel.templateModel.duration);
        mAssetPath = assetModel.assetPath;
        if (bitmap != null) {
            // The bundled bitmap has scale 1 because its pixels are the source pixels, and a focus
            // covering all of it centre-crops the whole bitmap into the slot.
            setSourceBitmap(bitmap, 1f, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
    }

    public String getUiKey() {
        return mUiKey;
    }

    /**
     * Frames the slot is shown.
     */
    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public void setImageAsset(String filePath) {
        setImageAssetWithRect(filePath, null);
    }

    @Override
    public void setImageAssetWithRect(String filePath, Rect rect) {
        // Only a decodable image changes the slot; on failure the previous picture, file, clip
        // start and replace flag all stay.
        if (loadImage(filePath, rect)) {
            // An image has no timeline, so any earlier video offset is dropped.
            mClipStart = 0f;
            setFile(filePath);
        }
    }

    /**
     * mute drops the video's sound; startTime (seconds) is where the slot's window starts in it.
     */
    @Override
    public void setVideoPath(String path, boolean mute, float startTime) {
        mMute = mute;
        mClipStart = startTime;
        Bitmap frame = null;
        int w = 0, h = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The shown frame is the sync frame nearest startTime, which getFrameAtTime takes in
            // microseconds; for example, 2.5 s becomes 2500000.
            frame = retriever.getFrameAtTime((long) (startTime * 1000000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            String vw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String vh = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // The declared size comes from metadata so the focus rect below is in the video's real
            // pixels; when it is missing, the frame's own size is used instead.
            if (vw != null && vh != null) {
                w = Integer.parseInt(vw);
                h = Integer.parseInt(vh);
            }
        } catch (RuntimeException e) {
            // setDataSource, frame and parse failures (NumberFormatException is a
            // RuntimeException) are logged and leave frame null, which leads to the empty-slot
            // branch.
            e.printStackTrace();
        } finally {
            try {
                // Release runs after failures too; errors from release itself are ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (frame != null) {
            if (w <= 0 || h <= 0) {
                w = frame.getWidth();
                h = frame.getHeight();
            }
            // s is at most 1: a 1920x1080 frame gives s = 1280/1920 ≈ 0.667 and becomes 1280x720,
            // while a 640x360 frame keeps s = 1.
            float s = Math.min(1f, (float) MAX_SIDE / Math.max(frame.getWidth(), frame.getHeight()));
            if (s < 1f)
                frame = Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * s), Math.round(frame.getHeight() * s), true);
            // The source scale is declared width over bitmap width (1920/1280 = 1.5 above), so
            // mImageMatrix stays in the video's own pixels and the whole frame is centre-cropped
            // into the slot.
            setSourceBitmap(frame, (float) w / frame.getWidth(), new Rect(0, 0, w, h));
        } else {
            // With no frame, the old picture is cleared so draw shows the placeholder, while the
            // path is still recorded below.
            mBitmap = null;
            mImageMatrix.reset();
            requestRedraw();
        }
        setFile(path);
    }

    /**
     * Records the chosen file as this slot's main file, sets ifReplace, and passes the path on to
     * the owning AssetModel.
     */
    private void setFile(String path) {
        mAssetPath = path;
        ifReplace = true;
        mAssetModel.newAssetPath = path;
    }

    @Override
    public void setIfMatting(boolean ifMatting) {
        super.setIfMatting(ifMatting);
        // Redraws the group's views after the matting flag changes.
        requestRedraw();
    }

    @Override
    public void draw(Canvas canvas) {
        // Any picture, user's or bundled, goes through drawSource and the placeholder is skipped.
        if (mBitmap != null) {
            drawSource(canvas);
            return;
        }
        // empty slot (or a video without a frame): grey box with a plus
        canvas.save();
        canvas.concat(mMatrix);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF444444);
        canvas.drawRect(0, 0, size.getWidth(), size.getHeight(), mPaint);
        mPaint.setColor(Color.WHITE);
        // The plus scales with the slot: for a 400x300 slot the stroke is 300/40 = 7.5 and each
        // arm reaches r = 150/4 = 37.5 from the centre.
        mPaint.setStrokeWidth(Math.min(size.getWidth(), size.getHeight()) / 40f);
        float cx = size.getWidth() / 2f, cy = size.getHeight() / 2f, r = Math.min(cx, cy) / 4f;
        canvas.drawLine(cx - r, cy, cx + r, cy, mPaint);
        canvas.drawLine(cx, cy - r, cx, cy + r, mPaint);
        canvas.restore();
    }

    @Override
    public void onTap() {
        // Hands this slot to the delegate's media picker.
        mDelegate.pickMedia(this);
    }

    @Override
    public JSONObject getJSONObj(String route) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("main_file", mAssetPath);
        JSONObject attr = new JSONObject();
        float[] v = new float[9];
        // Only the first six values, scale X through translate Y, are exported and the perspective
        // row is left out; they map source pixels into the asset's space.
        mImageMatrix.getValues(v);
        JSONArray transform = new JSONArray();
        for (int i = Matrix.MSCALE_X; i <= Matrix.MTRANS_Y; i++) {
            transform.put((double) v[i]);
        }
        attr.put("transform", transform);
        attr.put("clip_start", (double) mClipStart);
        attr.put("mute", mMute);
        attr.put("matting", ifMatting);
        root.put("attr", attr);
        return root;
    }
}
