package com.quaveren.jijian.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.quaveren.jijian.standardtemplate.util.FileUtils;
import com.quaveren.jijian.standardtemplate.util.Size;
import com.quaveren.jijian.standardtemplate.widget.AssetDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user slot of a template as drawn on its group's canvas. mMatrix maps the asset's own space
 * (0..size) onto the canvas ("area" in the ui object).
 */
public abstract class AssetUi {
    protected final JSONObject mUi;
    protected final AssetDelegate mDelegate;
    public final Size size;
    public final int group;
    protected final Matrix mMatrix = new Matrix();
    protected Bitmap mBitmap;
    /**
     * Maps the pixels of the shown source file into the asset's space; mBitmap may be a scaled
     * copy, mSourceScale source pixels per bitmap pixel.
     */
    protected final Matrix mImageMatrix = new Matrix();
    protected float mSourceScale = 1f;
    GroupModel mGroupModel;

    AssetUi(String path, JSONObject ui, AssetDelegate delegate, Size size) throws JSONException {
        mUi = ui;
        mDelegate = delegate;
        this.size = size;
        group = ui.optInt("group", 1);
        RectF assetRect = new RectF(0, 0, size.getWidth(), size.getHeight());
        RectF area = new RectF(assetRect);
        JSONArray a = ui.optJSONArray("area");
        if (a != null) {
            area.set((float) a.getDouble(0), (float) a.getDouble(1),
                    (float) (a.getDouble(0) + a.getDouble(2)), (float) (a.getDouble(1) + a.getDouble(3)));
        }
        mMatrix.setRectToRect(assetRect, area, Matrix.ScaleToFit.FILL);
    }

    /**
     * Draws this asset on its group's canvas (canvas units are template pixels).
     */
    public abstract void draw(Canvas canvas);

    /**
     * A tap inside the asset on a TemplateView.
     */
    public abstract void onTap();

    /**
     * This slot's entry of the replace JSON; route is a folder for files made on the way.
     */
    public abstract JSONObject getJSONObj(String route) throws JSONException;

    public boolean contains(float x, float y) {
        RectF r = new RectF(0, 0, size.getWidth(), size.getHeight());
        mMatrix.mapRect(r);
        return r.contains(x, y);
    }

    /**
     * Shows the image at filePath so that rect (image pixels, null for the whole image) is centred
     * and fills the asset.
     */
    public void setImageAssetWithRect(String filePath, Rect rect) {
        loadImage(filePath, rect);
    }

    /**
     * Returns false (and changes nothing) when filePath is no decodable image.
     */
    protected boolean loadImage(String filePath, Rect rect) {
        Bitmap bitmap = FileUtils.scaleImage(filePath);
        if (bitmap == null)
            return false;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);
        int w = o.outWidth > 0 ? o.outWidth : bitmap.getWidth();
        int h = o.outHeight > 0 ? o.outHeight : bitmap.getHeight();
        setSourceBitmap(bitmap, (float) w / bitmap.getWidth(), rect == null ? new Rect(0, 0, w, h) : rect);
        return true;
    }

    /**
     * Centre-crops focus (source pixels) into the asset.
     */
    protected void setSourceBitmap(Bitmap bitmap, float sourceScale, Rect focus) {
        mBitmap = bitmap;
        mSourceScale = sourceScale;
        mImageMatrix.reset();
        if (focus.width() > 0 && focus.height() > 0) {
            float scale = Math.max((float) size.getWidth() / focus.width(), (float) size.getHeight() / focus.height());
            mImageMatrix.setTranslate(-focus.exactCenterX(), -focus.exactCenterY());
            mImageMatrix.postScale(scale, scale);
            mImageMatrix.postTranslate(size.getWidth() / 2f, size.getHeight() / 2f);
        }
        requestRedraw();
    }

    /**
     * Draws mBitmap through mImageMatrix, clipped to the asset, on the canvas.
     */
    protected void drawSource(Canvas canvas) {
        if (mBitmap == null)
            return;
        Matrix m = new Matrix();
        m.setScale(mSourceScale, mSourceScale);
        m.postConcat(mImageMatrix);
        canvas.save();
        canvas.concat(mMatrix);
        canvas.clipRect(0, 0, size.getWidth(), size.getHeight());
        canvas.drawBitmap(mBitmap, m, null);
        canvas.restore();
    }

    protected void requestRedraw() {
        if (mGroupModel != null)
            mGroupModel.notifyRedraw();
    }
}
