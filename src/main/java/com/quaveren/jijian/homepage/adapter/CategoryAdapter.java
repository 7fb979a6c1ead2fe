/*
 * Shows category names as a horizontal strip of selectable tabs and reports a tap on a different
 * tab to a listener. One position is highlighted at a time: selectPosition starts at 0, and each
 * bind paints either the selected or the unselected background and text color. A tap moves the
 * selection and rebinds only the two affected rows.
 */
package com.quaveren.jijian.homepage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.ListData;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.TextViewHolder> {

    private List<ListData> listData = new ArrayList<>();

    private Context mContext;
    private OnCategoryClick mListener;
    /**
     * Index of the highlighted tab, 0 until the user taps. setListData does not reset it, so after
     * a data swap the same index stays highlighted.
     */
    private int selectPosition;

    public CategoryAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * The given list is kept by reference and the whole strip is redrawn.
     */
    public void setListData(List<ListData> data) {
        listData = data;
        notifyDataSetChanged();
    }

    public void setListener(OnCategoryClick mListener) {
        this.mListener = mListener;
    }

    public interface OnCategoryClick {
        void onClick(ListData listData);
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_indicator, parent, false));
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        holder.tv.setText(listData.get(position).name);
        if (position == selectPosition) {
            holder.tv.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corner_select));
            holder.tv.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.tv.setBackground(mContext.getResources().getDrawable(R.drawable.bg_corner_unselect));
            holder.tv.setTextColor(mContext.getResources().getColor(R.color.text_unselect));
        }
        holder.itemView.setOnClickListener(v -> {
            // Tapping the already selected tab does nothing, so the listener is never told twice
            // for the same tab.
            if (selectPosition != position) {
                // The old position is refreshed before selectPosition changes and the new one
                // after. For example, moving from 0 to 2 repaints row 0 as unselected and row 2 as
                // selected.
                notifyItemChanged(selectPosition);
                selectPosition = position;
                notifyItemChanged(position);
                if (mListener != null) {
                    mListener.onClick(listData.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {

        TextView tv;

        public TextViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.test);
        }
    }

}
