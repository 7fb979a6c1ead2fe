package com.quaveren.jijian.edit.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.quaveren.jijian.edit.data.ActionItem;

/**
 * Filters of one category. The selection remembers the category it was made in, so an item of the
 * same name under another category is not highlighted.
 */
public class FilterAdapter extends AnimaItemAdapter {
    private String mTitleName;
    private String mSelectedTitleName;

    public FilterAdapter(Context context) {
        super(context);
    }

    public void setTitleName(String titleName) {
        mTitleName = titleName;
        notifyDataSetChanged();
    }

    @Override
    public void setSelectedItemName(String name) {
        mSelectedTitleName = mTitleName;
        super.setSelectedItemName(name);
    }

    @Override
    protected boolean isSelected(ActionItem actionItem, int position) {
        return actionItem.actionName.equals(mSelectedItemName) && TextUtils.equals(mTitleName, mSelectedTitleName);
    }

    @Override
    protected void select(ActionItem actionItem, int position) {
        mSelectedItemName = actionItem.actionName;
        mSelectedTitleName = mTitleName;
        notifyDataSetChanged();
    }
}
