/*
 * Shows one title per entry in a RecyclerView and marks one selected row by making its underline
 * visible. Clicking a row moves the selection and passes that entry to the listener. setList swaps
 * the backing list but keeps selectedPosition. setItem and getSelectObject both act on the entry
 * at selectedPosition, so the selection must point at a valid index before they are called.
 */
package com.quaveren.jijian.standardtemplate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.common.editable.SXEditableProperty;
import com.quaveren.jijian.R;
import com.quaveren.jijian.standardtemplate.model.SXEditablePropertyEx;

import java.util.ArrayList;
import java.util.List;

public class TitleItemAdapter extends RecyclerView.Adapter<TitleItemAdapter.TextViewHolder> {
    private Context mContext;
    private List<SXEditablePropertyEx> mActionList = new ArrayList<>();
    private OnItemClickListener mListener;
    /**
     * Index into mActionList of the underlined row; it is 0 until the first click and is not reset
     * when a new list is set.
     */
    private int selectedPosition = 0;

    public interface OnItemClickListener {
        void onItemClick(SXEditablePropertyEx item);
    }

    public TitleItemAdapter(Context context) {
        mContext = context;
    }

    @Override
    public TitleItemAdapter.TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to its parent itself.
        return new TitleItemAdapter.TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_title, parent, false));
    }

    @Override
    public void onBindViewHolder(final TitleItemAdapter.TextViewHolder holder, final int position) {
        // The title is read from the wrapped property's name, so an entry whose property was
        // swapped by setItem shows the new name once it is rebound.
        holder.tv.setText(mActionList.get(position).property.getName());

        if (selectedPosition == position) {
            holder.underLine.setVisibility(View.VISIBLE);
        } else
            holder.underLine.setVisibility(View.GONE);
        // The lambda captures the position from bind time; after each notifyItemChanged the row is
        // rebound, so the captured value is refreshed.
        holder.itemView.setOnClickListener(v -> {
            // The old row is redrawn first so its underline hides, then the new row so its
            // underline shows; if both are the same index, that row is rebound twice.
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(position);
            if (mListener != null) {
                mListener.onItemClick(mActionList.get(position));
            }
        });
    }

    public void setListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public void setItem(final SXEditableProperty property) {
        // This replaces the property of the selected entry in place and sends no notify call, so
        // the row keeps its old title until something rebinds it.
        mActionList.get(selectedPosition).property = property;
    }

    public void setList(List<SXEditablePropertyEx> list) {
        mActionList = list;
        notifyDataSetChanged();
    }

    public SXEditablePropertyEx getSelectObject() {
        return mActionList.get(selectedPosition);
    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView tv;
        View underLine;

        public TextViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
            underLine = itemView.findViewById(R.id.underline);
        }

    }
}
