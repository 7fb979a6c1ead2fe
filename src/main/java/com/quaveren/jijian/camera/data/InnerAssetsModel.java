package com.quaveren.jijian.camera.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InnerAssetsModel {

    public String resourcePath;
    public boolean mute;
    public float clipStart;
    public InnerAssetsModel(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Builds one replacement entry: main_file is resourcePath, and attr uses fixed loop,
     * adapt_type and a six-element transform that is always [1, 0, 0, 0, 1, 0], with the clip
     * start (seconds) and mute of a trimmed video.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("main_file", resourcePath);
        JSONObject attr = new JSONObject();
        attr.put("loop", 1);
        attr.put("adapt_type", 4);
        JSONArray array = new JSONArray();
        array.put(1);
        array.put(0);
        array.put(0);
        array.put(0);
        array.put(1);
        array.put(0);
        attr.put("transform", array);
        attr.put("clip_start", (double) clipStart);
        attr.put("mute", mute);
        object.put("attr", attr);
        return object;
    }

}
