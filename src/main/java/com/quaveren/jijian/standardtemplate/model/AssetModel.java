/*
 * Builds one template asset from its JSON entry. It resolves the file under the template's assets
 * folder, tries to decode it as a bitmap, and reads its size and ui type. It then picks the UI
 * model from the type and the template's ui major version. Media assets take their duration from
 * the UI model. When a media file does not decode as an image but its extension maps to a video
 * MIME type, that video is set on the UI model. Unrecognised types leave ui null.
 */
package com.quaveren.jijian.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import com.quaveren.jijian.standardtemplate.util.Size;
import com.quaveren.jijian.standardtemplate.widget.AssetDelegate;
import com.zhihu.matisse.MimeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetModel {
    public static final int TYPE_MEDIA = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_TEXT_ANIM = 3;

    public final String assetPath;
    public final Size size;//素材大小
    public final int type;
    public final AssetUi ui;
    public String newAssetPath;
    public int mDuration;//素材时长
    public TemplateModel templateModel;
    private final Bitmap mBitmap;

    public AssetModel(String path, JSONObject obj, AssetDelegate assetDelegate, TemplateModel templateModel) throws JSONException {
        this.templateModel = templateModel;

        // For example, path "/t" and name "a.png" give "/t/assets/a.png".
        assetPath = path + "/assets/" + obj.getString("name");
        // Returns null when the file is not a decodable image, such as a video; the media branch
        // below relies on that.
        mBitmap = BitmapFactory.decodeFile(assetPath);
        JSONArray jsonArray = obj.getJSONArray("size");
        // Uses the first two entries of the "size" array; getInt throws JSONException if they are
        // missing or not integers.
        size = new Size(jsonArray.getInt(0), jsonArray.getInt(1));
        JSONObject ui = obj.getJSONObject("ui");
        type = ui.getInt("type");
        // Defaults to 1 when the template declares no ui version, so such templates take the
        // version-1 branches.
        int uiVersionCode = 1;
        if (templateModel.uiVersion != null) {
            uiVersionCode = templateModel.uiVersion.getMajorVersion();
        }

        // 文字素材
        if (type == TYPE_TEXT) {
            if (uiVersionCode > 1) {
                this.ui = new TextAnimationModel(
                        path, obj, mBitmap, assetDelegate, size, this, templateModel);
            } else {
                this.ui = new TextUiModel(
                        path, obj, mBitmap, assetDelegate, size, this, templateModel);
            }

        } else if (type == TYPE_MEDIA) {
            // 多媒体素材

            if (uiVersionCode > 1) {
                MediaUiModel2 mediaUiModel = new MediaUiModel2(path, ui, mBitmap, assetDelegate, size, this);
                this.ui = mediaUiModel;
                mDuration = mediaUiModel.getDuration();
            } else {
                MediaUiModel2 mediaUiModel = new MediaUiModel2(path, ui, mBitmap, assetDelegate, size, this);
                this.ui = mediaUiModel;
                mDuration = mediaUiModel.getDuration();
            }

            // 源素材是视频
            if (mBitmap == null) {
                // The extension is taken after the last dot of the whole path, so "clip.mp4" gives
                // "mp4" and a path with no dot gives an empty string.
                int index = assetPath.lastIndexOf(".");
                String ext = index >= 0 ? assetPath.substring(index + 1) : "";
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (MimeType.isVideo(mimeType)) {
                    ((MediaUiModel) this.ui).setVideoPath(assetPath, false, 0f);
                    ((MediaUiModel) this.ui).setReplace(false);
                }
            }

        } else if (type == TYPE_TEXT_ANIM) {
            // Animated text always uses TextAnimationModel, whatever the ui version.
            this.ui = new TextAnimationModel(path, obj, mBitmap, assetDelegate, size, this, templateModel);
        } else {
            // Callers must expect a null ui for any type other than the three constants.
            this.ui = null;
        }
    }

}
