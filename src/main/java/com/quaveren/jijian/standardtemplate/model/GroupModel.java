package com.quaveren.jijian.standardtemplate.model;

import android.graphics.Canvas;
import android.view.View;

import com.quaveren.jijian.standardtemplate.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One editor page of a template: the slots whose ui "group" is this number, in config order
 * (later ones drawn above), on a canvas of the template's size.
 */
public class GroupModel {
    private final Size mSize;
    private final List<AssetModel> mAssets = new ArrayList<>();
    private final CopyOnWriteArraySet<View> mViews = new CopyOnWriteArraySet<>();

    GroupModel(Size size) {
        mSize = size;
    }

    void addAsset(AssetModel assetModel) {
        mAssets.add(assetModel);
        assetModel.ui.mGroupModel = this;
    }

    public List<AssetModel> getAssets() {
        return mAssets;
    }

    public AssetModel getFirstAssetModel() {
        return mAssets.get(0);
    }

    /**
     * The canvas size (the template's output size).
     */
    public Size getSize() {
        return mSize;
    }

    public void draw(Canvas canvas) {
        for (AssetModel assetModel : mAssets) {
            assetModel.ui.draw(canvas);
        }
    }

    /**
     * The topmost slot at (x, y) in canvas units, or null.
     */
    public AssetUi findAssetAt(float x, float y) {
        for (int i = mAssets.size() - 1; i >= 0; i--) {
            AssetUi ui = mAssets.get(i).ui;
            if (ui.contains(x, y))
                return ui;
        }
        return null;
    }

    /**
     * Views that show this group redraw when a slot changes.
     */
    public void addView(View view) {
        mViews.add(view);
    }

    public void removeView(View view) {
        mViews.remove(view);
    }

    public void notifyRedraw() {
        for (View view : mViews) {
            view.postInvalidate();
        }
    }
}
