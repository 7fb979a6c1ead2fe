/*
 * Reads config.json from a template folder and turns each asset that has a "ui" object into an
 * AssetModel. Each slot's AssetUi goes into a GroupModel keyed by its ui group number, and all
 * groups share one canvas of the template's width and height. Media slots also go into a list used
 * for batch filling, key lookups and the first-resource query. Text slots are kept by their
 * position in "assets" so that linked texts stay in step through notifyLinkForText.
 * getReplaceableJson asks every slot, in config order, for its replace entry.
 */
package com.quaveren.jijian.standardtemplate.model;

import android.util.SparseArray;

import com.quaveren.jijian.standardtemplate.util.FileUtils;
import com.quaveren.jijian.standardtemplate.util.Size;
import com.quaveren.jijian.standardtemplate.widget.AssetDelegate;
import com.quaveren.jijian.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A standard template folder (see config.json): its slots, grouped into editor pages numbered
 * 1..groupSize, and the replace JSON built from what the user filled in.
 */
public class TemplateModel {
    /**
     * Parses the part before the first dot of ui_version as an integer: "2.1" gives 2 and "3"
     * gives 3, while a non-number throws NumberFormatException.
     */
    public static class UiVersion {
        private final int major;

        UiVersion(String version) {
            int dot = version.indexOf('.');
            major = Integer.parseInt((dot >= 0 ? version.substring(0, dot) : version).trim());
        }

        public int getMajorVersion() {
            return major;
        }
    }

    /**
     * Frames per second from config.
     */
    public int fps;
    /**
     * Frames.
     */
    int duration;
    /**
     * null when config.json has no "ui_version" (version 1).
     */
    public UiVersion uiVersion;
    /**
     * Counts distinct group numbers; it equals the highest page number only when the config
     * numbers its groups 1..n without gaps.
     */
    public int groupSize;
    /**
     * Pages keyed by ui group number, each created when its first slot is met.
     */
    public final SparseArray<GroupModel> groups = new SparseArray<>();
    /**
     * Every slot (asset with "ui"), in config order.
     */
    public final List<AssetModel> mAssets = new ArrayList<>();
    /**
     * Slots whose ui is a MediaUiModel, in config order.
     */
    private final List<AssetModel> mReplaceableAssets = new ArrayList<>();
    /**
     * Keyed by index in the "assets" array, not by order among slots, because link arrays name
     * those indices.
     */
    private final SparseArray<TextUiModel> mTextAssets = new SparseArray<>();
    private final List<LinkModel> mLinks = new ArrayList<>();

    public TemplateModel(String path, AssetDelegate delegate) throws IOException, JSONException {
        File file = new File(path, "config.json");
        // A missing config is an IllegalArgumentException; an unreadable or malformed one surfaces
        // as IOException or JSONException.
        if (!file.exists()) {
            throw new IllegalArgumentException("config file not found: " + file.getPath());
        }
        JSONObject config = new JSONObject(FileUtils.readJsonFromFile(file));
        int width = config.getInt("width");
        int height = config.getInt("height");
        fps = config.getInt("fps");
        duration = config.getInt("duration");
        if (config.has("ui_version")) {
            uiVersion = new UiVersion(config.getString("ui_version"));
        }
        Size canvasSize = new Size(width, height);
        JSONArray assets = config.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject obj = assets.getJSONObject(i);
            // Assets without "ui" are skipped, but i still counts them, so text indices match
            // positions in the full array.
            if (!obj.has("ui"))
                continue;
            AssetModel assetModel = new AssetModel(path, obj, delegate, this);
            // An asset whose AssetModel has no ui is left out of every list.
            if (assetModel.ui == null)
                continue;
            mAssets.add(assetModel);
            GroupModel group = groups.get(assetModel.ui.group);
            if (group == null) {
                group = new GroupModel(canvasSize);
                groups.put(assetModel.ui.group, group);
            }
            // Adding also points the ui at this group, so its changes redraw the group's views.
            group.addAsset(assetModel);
            if (assetModel.ui instanceof MediaUiModel) {
                mReplaceableAssets.add(assetModel);
            } else if (assetModel.ui instanceof TextUiModel) {
                TextUiModel text = (TextUiModel) assetModel.ui;
                // A link set is the asset's own index followed by its ui "link" entries: asset 3
                // with link [5, 7] gives [3, 5, 7]. The array's string form is the first LinkModel
                // argument.
                text.index = i;
                mTextAssets.put(i, text);
                JSONArray link = obj.getJSONObject("ui").optJSONArray("link");
                if (link != null) {
                    List<Integer> indices = new ArrayList<>();
                    indices.add(i);
                    for (int j = 0; j < link.length(); j++) {
                        indices.add(link.getInt(j));
                    }
                    mLinks.add(new LinkModel(link.toString(), text.group, indices));
                }
            }
        }
        groupSize = groups.size();
    }

    /**
     * The media slots.
     */
    public List<AssetModel> getReplaceableAssets() {
        return mReplaceableAssets;
    }

    /**
     * One entry per slot, in config order; route is a folder for the text images made on the way.
     */
    public String getReplaceableJson(String route) throws JSONException {
        JSONArray array = new JSONArray();
        // Entries line up one-to-one with mAssets, so skipped non-ui assets get no entry.
        for (AssetModel assetModel : mAssets) {
            array.put(assetModel.ui.getJSONObj(route));
        }
        return array.toString();
    }

    /**
     * Fills the media slots not yet replaced, in order, with the given files (batch import).
     */
    public void setReplaceFiles(List<String> paths) {
        // next moves only when a path is used, and already replaced slots are skipped: with three
        // slots where the second is replaced and paths [a, b], a fills the first and b the third.
        // Extra paths are ignored.
        int next = 0;
        for (AssetModel assetModel : mReplaceableAssets) {
            if (next >= paths.size())
                break;
            MediaUiModel ui = (MediaUiModel) assetModel.ui;
            if (ui.getIfReplace())
                continue;
            String path = paths.get(next++);
            // Videos start at 0 s with sound kept; any other file goes through setImageAsset.
            if (Utils.ifVideo(path)) {
                ui.setVideoPath(path, false, 0f);
            } else {
                ui.setImageAsset(path);
            }
        }
    }

    public boolean ifHasMatting() {
        for (AssetModel assetModel : mReplaceableAssets) {
            if (((MediaUiModel) assetModel.ui).getIfMatting())
                return true;
        }
        return false;
    }

    /**
     * The file shown in the first media slot (the user's, or the template's own), or null.
     */
    public String getFirstResource() {
        // Null when the template has no media slot.
        if (mReplaceableAssets.isEmpty())
            return null;
        return ((MediaUiModel) mReplaceableAssets.get(0).ui).getAssetPath();
    }

    public MediaUiModel2 searchWithUiKey(String key) {
        for (AssetModel assetModel : mReplaceableAssets) {
            // key must not be null; slots without a key never match, and the first match in config
            // order wins.
            if (assetModel.ui instanceof MediaUiModel2 && key.equals(((MediaUiModel2) assetModel.ui).getUiKey()))
                return (MediaUiModel2) assetModel.ui;
        }
        return null;
    }

    /**
     * Gives text to the text slots linked with the one at index (of group).
     */
    public void notifyLinkForText(String text, int index, int group) {
        // An index may sit in several link sets; every other member of each such set gets the
        // text.
        for (LinkModel link : mLinks) {
            if (!link.linkIndexArray.contains(index))
                continue;
            for (int other : link.linkIndexArray) {
                TextUiModel model = mTextAssets.get(other);
                // Members already holding the text are skipped and updates pass isManual true, so
                // a change does not bounce back through the links.
                if (other != index && model != null && !text.equals(model.getText()))
                    model.setText(text, true);
            }
        }
    }
}
