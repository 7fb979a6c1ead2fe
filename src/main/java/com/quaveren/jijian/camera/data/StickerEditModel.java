package com.quaveren.jijian.camera.data;

import com.quaveren.jijian.standardtemplate.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerEditModel {
    public static final int TYPE_MEDIA = 1;//视频素材
    public static final int TYPE_TEXT = 2;//文字
    public static final int TYPE_POWER_TEXT = 3;//花字

    private int type = 0;
    private TextAssetModel textAssetModel;

    /**
     * Prefers ve.json in the folder and falls back to config.json. If neither is readable, the
     * error names the config.json path.
     */
    public StickerEditModel(String path) {
        File sticker = new File(path);
        if (!sticker.canRead())
            throw new IllegalArgumentException("check folder: " + path);
        File config = new File(sticker, "ve.json");
        if (!config.canRead()) {
            config = new File(sticker, "config.json");
            if (!config.canRead())
                throw new IllegalArgumentException("check file: " + config.getAbsolutePath());
        }
        try {
            parseConfig(FileUtils.readJsonFromFile(config));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getType() {
        return type;
    }

    public void setTextAssetModel(TextAssetModel textAssetModel) {
        this.textAssetModel = textAssetModel;
    }

    public TextAssetModel getTextAssetModel() {
        return textAssetModel;
    }

    /**
     * A missing "assets" array, or a "ui" object without "type", throws JSONException. If no asset
     * has "ui", type stays 0.
     */
    private void parseConfig(String config) throws JSONException{
        JSONObject root = new JSONObject(config);
        JSONArray assets = root.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (!asset.has("ui"))
                continue;
            JSONObject ui = asset.getJSONObject("ui");
            // Overwritten by each asset that has "ui", so the last one decides the type. An
            // earlier text model is kept even if a later asset is not text.
            this.type = ui.getInt("type");
            if (this.type == StickerEditModel.TYPE_TEXT) {
                textAssetModel = new TextAssetModel(asset);
            }
        }
    }
}
