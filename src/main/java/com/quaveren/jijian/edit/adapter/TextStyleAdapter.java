package com.quaveren.jijian.edit.adapter;

import android.content.Context;

import com.quaveren.jijian.edit.data.ActionItem;

/**
 * Font list (type "text_style_name": icon resource and name) or style list (type "text_style": the
 * item name is its preview picture, the first item has none). The tapped item stays highlighted.
 */
public class TextStyleAdapter extends AnimaItemAdapter {
    private String mType;

    public TextStyleAdapter(Context context, String type) {
        super(context);
        this.mType = type;
    }

    @Override
    protected Object getImage(ActionItem actionItem) {
        return "text_style".equals(mType) ? actionItem.actionName : super.getImage(actionItem);
    }

    @Override
    protected CharSequence getName(ActionItem actionItem) {
        return "text_style".equals(mType) ? "" : actionItem.actionName;
    }
}
