package com.quaveren.jijian.edit.adapter;

import android.content.Context;

import com.quaveren.jijian.edit.data.ActionItem;

/**
 * Video effects of one category; the item whose name was selected is highlighted.
 */
public class EffectsAdapter extends AnimaItemAdapter {

    public EffectsAdapter(Context context) {
        super(context);
    }

    @Override
    protected boolean isSelected(ActionItem actionItem, int position) {
        return actionItem.actionName.equals(mSelectedItemName);
    }

    @Override
    protected void select(ActionItem actionItem, int position) {
        mSelectedItemName = actionItem.actionName;
        notifyDataSetChanged();
    }
}
