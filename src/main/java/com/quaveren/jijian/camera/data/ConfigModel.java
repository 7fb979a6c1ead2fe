/*
 * Reads config.json from a template folder and turns each asset entry that has a "ui" key into an
 * InnerAssetsModel whose path is the folder's assets directory plus the entry's name. Entries of
 * type 1 are also kept in a second list holding the same objects. So setVideoPath and
 * setResourcePath, indexed by position among those replaceable entries, change what getReplaceJson
 * later writes for all assets in config order.
 */
package com.quaveren.jijian.camera.data;

import com.quaveren.jijian.standardtemplate.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigModel {

    private List<InnerAssetsModel> mAssets = new ArrayList<>();
    /**
     * Index 0 here is the first type-1 entry in config order, not the first asset.
     */
    private List<InnerAssetsModel> mReplaceableAssets = new ArrayList<>();
    public ConfigModel(String path) throws IOException, JSONException {
        File folder = new File(path);
        File file = new File(folder, "config.json");
        // A missing file is reported as IllegalArgumentException, not IOException.
        if (!file.exists()) {
            throw new IllegalArgumentException("config file not found");
        }
        String json = FileUtils.readJsonFromFile(file);
        JSONObject object = new JSONObject(json);
        JSONArray array = object.getJSONArray("assets");
        for (int i = 0;i<array.length();i++) {
            JSONObject tmp = array.getJSONObject(i);
            // Entries without "ui" are dropped from both lists and never appear in the replacement
            // JSON.
            if (tmp.has("ui")) {
                InnerAssetsModel model = new InnerAssetsModel(folder.getPath() + "/assets/" + tmp.getString("name"));
                mAssets.add(model);
                if (tmp.has("type") && tmp.getInt("type") == 1) {
                    mReplaceableAssets.add(model);
                }
            }
        }
    }

    /**
     * Also clears mute and sets the clip start to 0.
     */
    public void setResourcePath(String path, int index) {
        setVideoPath(path, false, 0f, index);
    }

    /**
     * A trimmed video: mute drops its sound; startTime (seconds) is where the slot starts in it.
     */
    public void setVideoPath(String path, boolean mute, float startTime, int index) {
        mReplaceableAssets.get(index).resourcePath = path;
        mReplaceableAssets.get(index).mute = mute;
        mReplaceableAssets.get(index).clipStart = startTime;
    }

    public String getReplaceJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0;i<mAssets.size();i++) {
            array.put(mAssets.get(i).getJson());
        }
        return array.toString();
    }
}
