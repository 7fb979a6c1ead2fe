/*
 * Lists animated sticker choices, each a Glide-loaded image over a background frame with a name,
 * and highlights the row at selectedPosition. selectedPosition starts at 0 and can be set from
 * outside, which redraws every row. When a listener is set, a tap moves the selection, refreshes
 * only the old and new rows, then reports the item. updateData replaces the list, treating null as
 * empty.
 */
package com.quaveren.jijian.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 动画贴纸
 */
public class AnimationStickerAdapter extends RecyclerView.Adapter<AnimationStickerAdapter.TextViewHolder> {
    private Context mContext;
    /**
     * Starts as an empty list, so the adapter shows no rows before updateData.
     */
    private List<ActionItem> mActionList = new ArrayList<>();
    private OnActionClickListener mListener;
    private int selectedPosition;

    public class TextViewHolder extends RecyclerView.ViewHolder {

        TextView action_name;
        ImageView action_icon;
        FrameLayout iv_bg;

        public TextViewHolder(View itemView) {
            super(itemView);

            action_name = (TextView) itemView.findViewById(R.id.action_name);
            action_icon = (ImageView) itemView.findViewById(R.id.action_icon);
            iv_bg = (FrameLayout) itemView.findViewById(R.id.iv_bg);

        }
    }

    public AnimationStickerAdapter(Context context) {
        this.mContext = context;
    }

    public void updateData(List<ActionItem> actionList) {
        mActionList = actionList == null ? new ArrayList<>() : actionList;
        notifyDataSetChanged();
    }

    public void setActionClickListener(OnActionClickListener listener) {
        mListener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_animation_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        final ActionItem actionItem = mActionList.get(position);
        holder.action_name.setText(actionItem.actionName);
        // An item with an empty srcPath shows the icon_wu drawable instead. The Glide request left
        // from the view's previous item is cleared first, so that image cannot arrive on top of
        // the drawable.
        if ("".equals(actionItem.srcPath)) {
            Glide.with(holder.action_icon).clear(holder.action_icon);
            holder.action_icon.setImageResource(R.drawable.icon_wu);
            holder.action_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            Glide.with(holder.action_icon).load(actionItem.srcPath).into(holder.action_icon);
        }
        holder.itemView.setSelected(selectedPosition == position);
        if (selectedPosition == position) {
            holder.iv_bg.setBackgroundResource(R.drawable.bg_select_no_corner);
        } else {
            // Unselected rows get a flat colour read from resources, while the selected row gets a
            // drawable.
            holder.iv_bg.setBackgroundColor(mContext.getResources().getColor(R.color.bg_level_text_gray));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Refreshing the old row before the index changes clears its highlight; with 0
                    // selected, a tap on 3 rebinds rows 0 and 3. The item reported is the one
                    // captured at bind time.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                    notifyItemChanged(selectedPosition);
                    mListener.onActionClick(actionItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }

}
