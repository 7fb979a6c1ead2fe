/*
 * Shows subtitle entries as rows with a thumbnail and the subtitle text, and forwards taps to
 * OnSubtitleItemClick. The adapter never changes its list itself: delete and rename taps only
 * report the row's position, and the owner edits the list and calls updateData to show the change.
 */
package com.quaveren.jijian.dynamictemplate.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.dynamictemplate.data.SubtitleItem;

import java.util.ArrayList;
import java.util.List;

public class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.TextViewHolder> {

    private List<SubtitleItem> mList = new ArrayList<>();
    private Context mContext;
    private OnSubtitleItemClick mListener;

    public SubtitleAdapter(Context context) {
        mContext = context;
    }

    /**
     * Stores the given list, not a copy; a null list becomes an empty one.
     */
    public void updateData(List<SubtitleItem> actionList) {
        if (actionList == null) {
            mList = new ArrayList<>();
        } else {
            mList = actionList;
        }
        notifyDataSetChanged();
    }

    public void setListener(OnSubtitleItemClick listener) {
        mListener = listener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_subtitle, parent, false));
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {

        final SubtitleItem item = mList.get(position);

        // TextUtils.isEmpty is true for both null and "", so both show the tap-to-add prompt;
        // item.subtitle itself must be non-null.
        if (TextUtils.isEmpty(item.subtitle.str)) {
            holder.action_text.setText("点击添加字幕");
        } else {
            holder.action_text.setText(item.subtitle.str);
        }

        Glide.with(holder.action_icon)
                .load(item.resourcePath)
                .centerCrop()
                .into(holder.action_icon);

        // The position is captured at bind, so after the owner removes an item it must call
        // updateData or a notify method for the rows below to get their new indexes.
        holder.action_delete.setOnClickListener(v -> {

            if (mListener != null) {
                mListener.onDeleteClick(position);
            }
        });

        // Tapping the text asks the owner to rename it, including on the placeholder row for an
        // empty subtitle.
        holder.action_text.setOnClickListener(v -> {

            if (mListener != null) {
                mListener.onRenameClick(position);
            }

        });

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    public class TextViewHolder extends RecyclerView.ViewHolder {
        public ImageView action_icon;
        public TextView action_text;
        public ImageView action_delete;


        public TextViewHolder(View view) {
            super(view);
            action_icon = (ImageView) view.findViewById(R.id.action_icon);
            action_text = (TextView) view.findViewById(R.id.action_text);
            action_delete = (ImageView) view.findViewById(R.id.action_delete);
        }
    }

    /**
     * Position arguments index the list last passed to updateData.
     */
    public interface OnSubtitleItemClick {
        void onDeleteClick(int position);

        void onRenameClick(int position);
    }
}
