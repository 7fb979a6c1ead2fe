package com.quaveren.jijian.edit.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;

/**
 * The item_anima lists after AnimaAdapter: the picture is the icon resource or else srcPath, and
 * an item with neither shows the "none" frame. By default the item at the selected position is
 * highlighted and a tap moves the highlight to it before the item is reported.
 */
public class AnimaItemAdapter extends AnimaAdapter {

    public AnimaItemAdapter(Context context) {
        super(context);
        selectedPosition = -1;
    }

    protected Object getImage(ActionItem actionItem) {
        return actionItem.iconResId != 0 ? (Object) actionItem.iconResId : actionItem.srcPath;
    }

    protected CharSequence getName(ActionItem actionItem) {
        return actionItem.actionName;
    }

    protected boolean isSelected(ActionItem actionItem, int position) {
        return selectedPosition == position;
    }

    /**
     * Called on a tap, before the item is reported to the listener.
     */
    protected void select(ActionItem actionItem, int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        final ActionItem actionItem = mActionList.get(position);
        // An item with no picture shows the "none" frame in place of the image.
        Object image = getImage(actionItem);
        boolean none = image == null || (image instanceof String && TextUtils.isEmpty((String) image));
        holder.action_icon.setVisibility(none ? View.GONE : View.VISIBLE);
        if (holder.icon_wu != null) {
            holder.icon_wu.setVisibility(none ? View.VISIBLE : View.GONE);
        }
        if (!none) {
            Glide.with(mContext).load(image).centerCrop().into(holder.action_icon);
        }
        holder.textView.setText(getName(actionItem));

        boolean isSelected = isSelected(actionItem, position);
        holder.itemView.setSelected(isSelected);
        int background = isSelected ? R.drawable.bg_select_no_corner : R.color.bg_window;
        holder.action_icon.setBackgroundResource(background);
        if (holder.icon_wu != null) {
            holder.icon_wu.setBackgroundResource(background);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(actionItem, position);
                if (mListener != null) {
                    mListener.onActionClick(actionItem);
                }
            }
        });
    }
}
