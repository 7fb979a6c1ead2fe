package com.quaveren.jijian.edit.adapter;

import android.content.Context;

import com.quaveren.jijian.edit.data.ActionItem;

/**
 * Stickers of one category; each tap adds the sticker, so no item stays highlighted.
 */
public class StickerAdapter extends AnimaItemAdapter {

    public StickerAdapter(Context context) {
        super(context);
    }

    @Override
    protected boolean isSelected(ActionItem actionItem, int position) {
        return false;
    }

    @Override
    protected void select(ActionItem actionItem, int position) {
    }
}
