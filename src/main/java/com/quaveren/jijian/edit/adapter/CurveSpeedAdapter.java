package com.quaveren.jijian.edit.adapter;

import android.content.Context;

import com.quaveren.jijian.edit.data.ActionItem;

/**
 * Curve-speed presets. Tapping a preset marks it "effect" (apply it); tapping the selected preset
 * again, other than "无", marks it "edit" (open the curve editor).
 */
public class CurveSpeedAdapter extends AdjustItemAdapter {

    public CurveSpeedAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onItemClick(ActionItem actionItem, int position) {
        if (mListener == null) {
            return;
        }
        if (actionItem.actionName.equals(mSelectedItemName) && !"无".equals(actionItem.actionName)) {
            actionItem.actionType = "edit";
        } else {
            actionItem.actionType = "effect";
            mSelectedItemName = actionItem.actionName;
            notifyDataSetChanged();
        }
        mListener.onActionClick(actionItem);
    }
}
