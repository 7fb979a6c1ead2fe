/*
 * Shows shot template slots and highlights one selected slot. A slot with a source path shows a
 * preview image; a slot without one shows its duration text. The selection changes only through
 * setSelectedPosition, which redraws every row. A tap only passes the slot's TemplateData to the
 * listener, which decides whether to move the selection.
 */
package com.quaveren.jijian.camera.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.camera.data.TemplateData;

import java.util.ArrayList;
import java.util.List;

public class ShotTemplateAdapter extends RecyclerView.Adapter<ShotTemplateAdapter.TextViewHolder> {

    private Context mContext;

    private List<TemplateData> mActionList = new ArrayList<>();

    /**
     * Defaults to 0, so the first slot is highlighted before setSelectedPosition is ever called.
     */
    private int selectedPosition;
    private OnItemClickListener mListener;

    public ShotTemplateAdapter(Context context) {
        this.mContext = context;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * A null list becomes empty; any other list is kept by reference.
     */
    public void updateData(List<TemplateData> list) {
        mActionList = list == null ? new ArrayList<TemplateData>() : list;
        notifyDataSetChanged();
    }

    @Override
    public TextViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        TextViewHolder viewHolder = new TextViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_shot_template, viewGroup, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int i) {
        TemplateData actionItem = mActionList.get(i);
        // When a slot has a path, a cached bitmap is loaded in preference to the path if one is
        // present, and the duration label is hidden.
        if (!TextUtils.isEmpty(actionItem.srcPath)) {
            if (actionItem.bitmap == null) {
                Glide.with(holder.iv).load(actionItem.srcPath).centerCrop().into(holder.iv);
            } else {
                Glide.with(holder.iv).load(actionItem.bitmap).centerCrop().into(holder.iv);
            }
            holder.duration.setVisibility(View.GONE);
        } else {
            // Clears any image the recycled holder still shows from another row before the
            // duration text is shown.
            Glide.with(holder.iv).clear(holder.iv);
            holder.duration.setText(actionItem.duration);
            holder.duration.setVisibility(View.VISIBLE);
        }

        holder.itemView.setSelected((selectedPosition == i));
        if (selectedPosition == i) {
            holder.iv.setBackgroundResource(R.drawable.bg_select_corner_transparent_2);
        } else {
            // A fully transparent colour replaces any selection frame left on a recycled holder.
            holder.iv.setBackgroundColor(Color.parseColor("#00000000"));
        }
        holder.iv.setOnClickListener(v -> {
            // The tap does not change selectedPosition here; the highlight moves only if the
            // listener calls setSelectedPosition.
            if (null != mListener) {
                mListener.onItemClick(actionItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView duration;
        ImageView iv;

        public TextViewHolder(View view) {
            super(view);
            duration = view.findViewById(R.id.tv);
            iv = view.findViewById(R.id.iv);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(TemplateData actionItem);
    }
}
