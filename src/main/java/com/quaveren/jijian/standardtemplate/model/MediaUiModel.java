package com.quaveren.jijian.standardtemplate.model;

import com.quaveren.jijian.standardtemplate.util.Size;
import com.quaveren.jijian.standardtemplate.widget.AssetDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for media asset UI models. It adds a back-reference to the owning AssetModel, the
 * current asset path, and replace and matting flags, both starting false. Subclasses supply video,
 * image and duration handling.
 */
public abstract class MediaUiModel extends AssetUi {
    protected AssetModel mAssetModel;
    protected String mAssetPath;
    protected boolean ifReplace = false;
    protected boolean ifMatting = false;

    MediaUiModel(String path, JSONObject ui, AssetDelegate rectChangesDelegate, Size templateSize, AssetModel assetModel) throws JSONException {
        // The JSON ui object, delegate and template size go to AssetUi before the owning model is
        // stored.
        super(path, ui, rectChangesDelegate, templateSize);
        mAssetModel = assetModel;
    }

    /**
     * Only subclasses assign mAssetPath, so this returns null until one does.
     */
    public String getAssetPath() {
        return mAssetPath;
    }

    public void setReplace(boolean replace) {
        ifReplace = replace;
    }

    public boolean getIfReplace() {
        return ifReplace;
    }

    public boolean getIfMatting() {
        return ifMatting;
    }

    public void setIfMatting(boolean ifMatting) {
        this.ifMatting = ifMatting;
    }

    public abstract void setVideoPath(String path, boolean deleteAfterUse, float trimTo);

    public abstract int getDuration();

    public abstract void setImageAsset(String filePath);
}
