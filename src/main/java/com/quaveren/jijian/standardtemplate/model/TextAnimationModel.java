/*
 * Renders an animated text layer as a bitmap that SXTextUtils.drawText produces from the layer's
 * "ui" JSON, a font file path and an offset array. The constructor reads the text, colors and
 * stroke width from "ui", writes the font path back into it and renders once. Each setter updates
 * its field and the matching "ui" key, re-renders, then calls requestRedraw. drawText positions
 * the bitmap by translating by offset and then applying mMatrix. getJSONObj reports the current
 * fields under "attr", together with the layer's integer "type".
 */
package com.quaveren.jijian.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.Log;

import com.quaveren.jijian.standardtemplate.util.Size;
import com.quaveren.jijian.standardtemplate.widget.AssetDelegate;
import com.quaveren.sxvideoengine.SXTextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TextAnimationModel extends TextUiModel{
    private static final String TAG = "TextAnimationModel";
    /**
     * This object is reused by every getJSONObj call, which overwrites the same six keys, so each
     * returned root wraps this shared instance.
     */
    private final JSONObject jsonObject;

    private String text;
    String textColor, strokeColor;
    private float strokeWidth;
    private String font;
    /**
     * The same array is passed to every drawText render, and its two values are read back as the
     * bitmap's translation in drawText.
     */
    private float[] offset = new float[]{0, 0};
    private Matrix drawMatrix = new Matrix();
    private Path frame;


    /**
     * The layer's own "ui" object is mutated by the constructor and every setter, and it is the
     * JSON handed to each render, so a key must be updated here before re-rendering.
     */
    private final JSONObject ui;


    public TextAnimationModel(String type,
                              JSONObject obj,
                              Bitmap bitmap,
                              AssetDelegate assetDelegate,
                              Size size,
                              AssetModel assetModel,
                              TemplateModel templateModel) throws JSONException {
        super(type, obj, bitmap, assetDelegate, size, assetModel, templateModel);
        ui = obj.getJSONObject("ui");
        if(null != mEditSize) {
            // Only draw a frame around the text when "box_text" is enabled
            if (ui.optBoolean("box_text", true)) {
                frame = new Path();
                // The rectangle is transformed by mMatrix once, here, so later changes to mMatrix
                // do not move the frame.
                frame.addRect(mEditSize.left, mEditSize.top, mEditSize.right, mEditSize.bottom, Path.Direction.CCW);
                frame.transform(mMatrix);
            }
        }

        jsonObject = new JSONObject();
        // getString throws if "default" is missing, which fails construction; the other keys fall
        // back to defaults.
        text = ui.getString("default");
        textColor = ui.optString("fill", "#000000");
        strokeColor = ui.optString("stroke", "#000000");
        // optInt reads the width as an int, which is then stored in a float field.
        strokeWidth = ui.optInt("width", 0);
        font = assetDelegate.getDefaultFontFile();
        ui.put("font_file", font);
        ui.put("strokeOverFill", false);
        mBitmap = SXTextUtils.drawText(ui.toString(),font, offset);
    }

    @Override
    protected void drawText(Canvas canvas) {
        // Resetting makes each frame start from identity; without it, the offset translation and
        // mMatrix would accumulate across draws.
        drawMatrix.reset();
        drawMatrix.preTranslate(offset[0], offset[1]);
        drawMatrix.postConcat(mMatrix);
        if(null != frame)
            canvas.drawPath(frame, mRectPaint);
        if(null != mBitmap)
            canvas.drawBitmap(mBitmap, drawMatrix, null);
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text, boolean isManual) {
        // A null text is ignored, keeping the previous text and bitmap.
        if(null == text)
            return;
        this.text = text;
        try {
            ui.put("default", text);
            mBitmap = SXTextUtils.drawText(ui.toString(),font, offset);
            // Only when isManual is false is the new text passed to notifyLinkForText with this
            // layer's index and group.
            if(!isManual)
                mTemplateModel.notifyLinkForText(text, this.index, group);
            Log.d(TAG, "setText: ");
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFontFilePath(String filePath) {
        try {
            font = filePath;
            ui.put("font_file", font);
            mBitmap = SXTextUtils.drawText(ui.toString(),font, offset);
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getJSONObj(String route) throws JSONException {
        jsonObject.put("text", text);
        jsonObject.put("font_file", font);
        jsonObject.put("fill", textColor);
        jsonObject.put("stroke", strokeColor);
        jsonObject.put("stroke_width", strokeWidth);
        // This key is always written as false, matching the strokeOverFill value set in the
        // constructor.
        jsonObject.put("stroke_over_fill", false);
        JSONObject root = new JSONObject();
        // getInt throws if "ui" has no integer "type".
        root.put("type", ui.getInt("type"));
        root.put("attr", jsonObject);

        return root;
    }

    @Override
    public void setTypeface(Typeface typeface) {
        // The typeface is ignored here; only setFontFilePath changes the font used for rendering.
        Log.w(TAG, "setTypeface: 字符动画只支持字体路径");
    }

    @Override
    public void setTextColor(int color) {
        // Alpha is masked off and the RGB part is kept as six hex digits; for example, 0xFF336699
        // becomes "#336699".
        textColor = String.format("#%06X", (0xFFFFFF & color));
        try {
            ui.put("fill", textColor);
            mBitmap = SXTextUtils.drawText(ui.toString(),font, offset);
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStrokeColor(int color) {
        strokeColor = String.format("#%06X", (0xFFFFFF & color));
        try {
            ui.put("stroke", strokeColor);
            mBitmap = SXTextUtils.drawText(ui.toString(),font, offset);
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStrokeWidth(int width) {
        strokeWidth = width;
        try {

            // The width is stored under "width" in ui, but getJSONObj reports it as
            // "stroke_width".
            ui.put("width", width);
            mBitmap = SXTextUtils.drawText(ui.toString(),font, offset);
            requestRedraw();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
