/*
 * Keeps the selection as a name, so the highlight survives a data refresh and lights every item
 * sharing that name. onBindViewHolder asks isSelected which row to light and sends taps to
 * onItemClick; subclasses override these two hooks to change the highlight rule or what a tap
 * does.
 */
package com.quaveren.jijian.edit.adapter;

import android.content.Context;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;

/**
 * The item_adjust lists after AdjustAdapter: name and icon, the highlighted item's name in red. By
 * default the item whose name was selected is highlighted, and a tap highlights it and reports it.
 */
public class AdjustItemAdapter extends AdjustAdapter {
    /**
     * Null, the starting value, highlights no item.
     */
    protected String mSelectedItemName;

    public AdjustItemAdapter(Context context) {
        super(context);
    }

    public void setSelectedItemName(String name) {
        mSelectedItemName = name;
        notifyDataSetChanged();
    }

    protected boolean isSelected(ActionItem actionItem, int position) {
        // equals is called on the item's name, so an item needs a non-null actionName.
        return actionItem.actionName.equals(mSelectedItemName);
    }

    protected void onItemClick(ActionItem actionItem, int position) {
        // The tap re-binds every row to move the highlight, then reports the item.
        mSelectedItemName = actionItem.actionName;
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onActionClick(actionItem);
        }
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        final ActionItem actionItem = mActionList.get(position);
        holder.action_name.setText(actionItem.actionName);
        holder.action_icon.setImageResource(actionItem.iconResId);
        boolean isSelected = isSelected(actionItem, position);
        holder.itemView.setSelected(isSelected);
        holder.action_name.setTextColor(mContext.getResources().getColor(isSelected ? R.color.text_selected_red : R.color.text_white));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(actionItem, position);
            }
        });
    }
}
