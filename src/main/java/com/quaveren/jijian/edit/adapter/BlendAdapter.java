/*
 * Binds a list of BlendData into the item_anima layout. The selected SXBlendMode, set from outside
 * or by a tap, is compared with == during binding, so every entry with that mode is highlighted.
 * The listener hears only changes of mode.
 */
package com.quaveren.jijian.edit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.sxedit.types.SXBlendMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Blend modes with their thumbnails. The track's mode is highlighted; tapping another mode
 * highlights it and reports it to the listener.
 */
public class BlendAdapter extends RecyclerView.Adapter<BlendAdapter.TextViewHolder> {

    /**
     * Plain holder of one row: its label, its thumbnail path for Glide and the mode it stands for.
     */
    public static class BlendData {
        public String name;
        public String thumbPath;
        public SXBlendMode mode;

        public BlendData(String name, String thumbPath, SXBlendMode mode) {
            this.name = name;
            this.thumbPath = thumbPath;
            this.mode = mode;
        }
    }

    public interface OnSelectedListener {
        void onSelected(SXBlendMode mode);
    }

    /**
     * Never null: it starts empty and setBlendModes turns null into an empty list.
     */
    private List<BlendData> mBlendModes = new ArrayList<>();
    private SXBlendMode mSelectedMode;
    private OnSelectedListener mListener;

    public class TextViewHolder extends RecyclerView.ViewHolder {
        ImageView action_icon;
        FrameLayout icon_wu;
        TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            action_icon = (ImageView) itemView.findViewById(R.id.iv_view);
            textView = (TextView) itemView.findViewById(R.id.tv_name);
            // The layout may lack iv_wu, so icon_wu can be null and is checked before use.
            icon_wu = (FrameLayout) itemView.findViewById(R.id.iv_wu);
        }
    }

    public void setBlendModes(List<BlendData> blendModes) {
        // The given list is kept, not copied, so later changes to it show after the next notify.
        mBlendModes = blendModes == null ? new ArrayList<>() : blendModes;
        notifyDataSetChanged();
    }

    /**
     * A null mode highlights only an entry whose mode is also null.
     */
    public void setSelectedMode(SXBlendMode mode) {
        mSelectedMode = mode;
        notifyDataSetChanged();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anima, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        final BlendData data = mBlendModes.get(position);
        // Every blend mode has a thumbnail, so the picture is always shown and the "none" frame
        // always hidden.
        holder.action_icon.setVisibility(View.VISIBLE);
        if (holder.icon_wu != null) {
            holder.icon_wu.setVisibility(View.GONE);
        }
        Glide.with(holder.itemView.getContext()).load(data.thumbPath).centerCrop().into(holder.action_icon);
        holder.textView.setText(data.name);
        boolean isSelected = data.mode == mSelectedMode;
        holder.itemView.setSelected(isSelected);
        holder.action_icon.setBackgroundResource(isSelected ? R.drawable.bg_select_no_corner : R.color.bg_window);
        holder.itemView.setOnClickListener(v -> {
            // Tapping the highlighted mode does nothing, so the listener is called only when the
            // mode changes.
            if (data.mode == mSelectedMode) {
                return;
            }
            mSelectedMode = data.mode;
            notifyDataSetChanged();
            if (mListener != null) {
                mListener.onSelected(data.mode);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBlendModes.size();
    }
}
