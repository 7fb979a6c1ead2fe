/*
 * Keeps one mask shape highlighted by its position. A tap repaints the old row and then the new
 * one, and reports the shape to the listener held by the parent adapter.
 */
package com.quaveren.jijian.edit.adapter;

import android.content.Context;

import com.quaveren.jijian.edit.data.ActionItem;

/**
 * Mask shapes; the tapped shape stays highlighted.
 */
public class MaskAdapter extends AdjustItemAdapter {

    public MaskAdapter(Context context) {
        super(context);
        // -1 means no shape has been chosen yet, so the first tap has no old row to repaint.
        selectedPosition = -1;
    }

    @Override
    protected boolean isSelected(ActionItem actionItem, int position) {
        return selectedPosition == position;
    }

    @Override
    protected void onItemClick(ActionItem actionItem, int position) {
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
        if (mListener != null) {
            mListener.onActionClick(actionItem);
        }
    }
}
