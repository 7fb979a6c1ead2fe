package com.quaveren.jijian.camera.data;

import android.graphics.Typeface;

import com.quaveren.jijian.standardtemplate.model.TextAsset;
import com.quaveren.sxvideoengine.SXTextCanvas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Colors and stroke width are cached here only through the setters and stay 0 until set. Each
 * setter updates the canvas first, then the cache, then the snapshot.
 */
public class TextAssetModel implements TextAsset {
    public interface TextAssetDelegate {
        String getTextImageSavePath();

        void onTextChanged(String textImagePath);
    }

    private final SXTextCanvas sxTextCanvas;
    private int fillColor;
    private int strokeColor;
    private int strokeWidth;
    private String fontPath;
    private final int max;
    private TextAssetDelegate textAssetDelegate;
    private String textImageSavePath;

    public String getFontPath() {
        return fontPath;
    }

    /**
     * Only stored. The canvas font changes only through setTypeface.
     */
    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public String getTextImageSavePath() {
        return textImageSavePath;
    }

    public TextAssetModel(JSONObject description) throws JSONException {
        // A "ui" object without "max" throws JSONException before the canvas is built.
        this.max = description.getJSONObject("ui").getInt("max");
        sxTextCanvas = new SXTextCanvas(description.toString(), 2);
        // The delegate is still null during construction, so no image is written here.
        saveSnapshot();
    }

    @Override
    public String getText() {
        return sxTextCanvas.getContent();
    }

    @Override
    public void setText(String text, boolean notifyChange) {
        sxTextCanvas.setContent(text);
        saveSnapshot();
    }

    @Override
    public int getMax() {
        return this.max;
    }

    @Override
    public void setTypeface(Typeface typeface) {
        sxTextCanvas.setFont(typeface);
        saveSnapshot();
    }

    @Override
    public void setTextColor(int color) {
        sxTextCanvas.setFillColor(color);
        this.fillColor = color;
        saveSnapshot();
    }

    @Override
    public void setStrokeColor(int color) {
        sxTextCanvas.setStrokeColor(color);
        this.strokeColor = color;
        saveSnapshot();
    }

    @Override
    public void setStrokeWidth(int width) {
        sxTextCanvas.setStrokeWidth(width);
        this.strokeWidth = width;
        saveSnapshot();
    }

    /**
     * Asks the delegate for a path on every change, writes the canvas there, then reports that
     * path. Without a delegate nothing is written and textImageSavePath keeps its previous value.
     */
    private void saveSnapshot() {
        if (this.textAssetDelegate != null) {
            textImageSavePath = this.textAssetDelegate.getTextImageSavePath();
            sxTextCanvas.saveToPath(textImageSavePath);
            textAssetDelegate.onTextChanged(textImageSavePath);
        }
    }

    /**
     * Setting the delegate does not write a snapshot. The next setter call does.
     */
    public void setTextAssetDelegate(TextAssetDelegate textAssetDelegate) {
        this.textAssetDelegate = textAssetDelegate;
    }
}
