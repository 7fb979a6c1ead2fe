/*
 * Shows a list of titles as tabs and tracks one selected index. updateData replaces the list, and
 * setSelectedPosition moves the highlight without telling the listener. A tap moves the highlight
 * and then reports the title through OnActionClickListener. getCurrentTitle reads the index back
 * for callers that need the active category.
 */
package com.quaveren.jijian.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Category tabs. The selected tab shows its underline; a click reports the tab as a "text"
 * ActionItem whose actionName is the title.
 */
public class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.TextViewHolder> {
    private Context mContext;
    private List<String> mTitleList = new ArrayList<>();
    private OnActionClickListener mListener;
    /**
     * Starts at the first tab. setSelectedPosition does not check the range, so an index past the
     * list highlights no tab and getCurrentTitle returns null.
     */
    private int selectedPosition = 0;

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView tv;
        View underLine;

        public TextViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
            underLine = itemView.findViewById(R.id.underline);
        }
    }

    public TitleAdapter(Context context) {
        this.mContext = context;
    }

    public void updateData(ArrayList<String> titleList) {
        // A null list becomes an empty one, so getItemCount and getCurrentTitle never read from
        // null. A non-null list is kept as the same object.
        mTitleList = titleList == null ? new ArrayList<>() : titleList;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * The selected title, or null while the list is empty.
     */
    public String getCurrentTitle() {
        if (selectedPosition >= 0 && selectedPosition < mTitleList.size()) {
            return mTitleList.get(selectedPosition);
        }
        return null;
    }

    public void setActionClickListener(OnActionClickListener listener) {
        mListener = listener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_title, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        final String title = mTitleList.get(position);
        holder.tv.setText(title);
        holder.underLine.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(selectedPosition == position);
        // The click uses the position it was bound with. The old row is repainted before
        // selectedPosition changes, which hides its underline; the new row is then repainted to
        // show its underline.
        holder.itemView.setOnClickListener(v -> {
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
            if (mListener != null) {
                mListener.onActionClick(new ActionItem(title));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTitleList.size();
    }
}
