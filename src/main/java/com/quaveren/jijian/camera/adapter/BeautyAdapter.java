/*
 * Shows a list of ActionItem entries, each with a name and an icon, and highlights one selected
 * row with the accent colour. updateData replaces the list and redraws every row. A tap on a row
 * moves the selection, rebinds the old and new rows, and then passes the item to the listener set
 * through setActionClickListener.
 */
package com.quaveren.jijian.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

import java.util.ArrayList;
import java.util.List;

public class BeautyAdapter extends RecyclerView.Adapter<BeautyAdapter.TextViewHolder> {

    private Context mContext;

    private List<ActionItem> mActionList = new ArrayList<>();

    private OnActionClickListener mListener;
    /**
     * Index of the highlighted row. It defaults to 0, so the first item looks selected before any
     * tap, and updateData does not reset it.
     */
    private int selectedPosition;

    public BeautyAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public TextViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        TextViewHolder viewHolder = new TextViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_beauty, viewGroup, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        final ActionItem actionItem = mActionList.get(position);
        holder.action_name.setText(actionItem.actionName);
        // An iconResId of 0 means the item has no icon, so a fixed placeholder is shown centred
        // instead of a Glide load.
        if(actionItem.iconResId==0){//no value
            holder.action_icon.setImageResource(R.drawable.icon_meiyan_wu);
            holder.action_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }else{
            Glide.with(holder.action_icon).load(actionItem.iconResId).into(holder.action_icon);
        }

        // Both branches set the name and icon backgrounds, because a recycled holder still carries
        // the colours of the row it showed before.
        holder.itemView.setSelected(selectedPosition==position);
        if (selectedPosition==position){
            holder.action_name.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
            holder.action_icon.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
        }else {
            holder.action_name.setBackgroundColor(mContext.getResources().getColor(R.color.filter_gray));
            holder.action_icon.setBackgroundColor(mContext.getResources().getColor(R.color.bg_level_text_gray));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                    // Until a listener is set, taps do nothing, not even move the highlight. The
                    // old row is notified before selectedPosition changes so both rows rebind;
                    // moving from 2 to 5 redraws row 2 in gray and row 5 in the accent colour.
                    if (null != mListener) {
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                        notifyItemChanged(selectedPosition);
                        mListener.onActionClick(actionItem);
                    }

            }
        });
    }

    public void setActionClickListener(OnActionClickListener listener) {
        this.mListener = listener;
    }

    public void updateData(List<ActionItem> list) {
        // A null list becomes an empty one, so getItemCount returns 0. Any other list is kept by
        // reference, not copied.
        mActionList = list == null ? new ArrayList<ActionItem>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView action_name;
        ImageView action_icon;

        public TextViewHolder(View view) {
            super(view);
            action_name = (TextView) view.findViewById(R.id.action_name);
            action_icon = view.findViewById(R.id.action_icon);
        }

    }
}
