/*
 * Shows AlignmentData entries, each an icon and a name, and forwards taps to an
 * AlignmentClickListener. Each bind stores the row's position as the item view's tag. The holder's
 * click handler reads that tag back to pick the entry from the current list, so a click follows
 * the latest bind. setData swaps the whole list and redraws every row.
 */
package com.quaveren.jijian.edit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;

import java.util.ArrayList;
import java.util.List;

public class AlignmentAdapter extends RecyclerView.Adapter<AlignmentAdapter.AlignmentHolder> {

    public interface AlignmentClickListener
    {
        void onAlignmentClick(AlignmentData data);
    }

    private List<AlignmentData> data = new ArrayList<>();
    private AlignmentClickListener listener;

    public void setData(List<AlignmentData> data)
    {
        // The list is kept by reference, so later changes made by the caller appear only after
        // another notify call; getItemCount treats a null list as empty.
        this.data = data;
        notifyDataSetChanged();
    }

    public void setListener(AlignmentClickListener l)
    {
        listener = l;
    }

    @NonNull
    @Override
    public AlignmentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alignment, parent, false);
        return new AlignmentHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlignmentHolder holder, int position) {
        holder.bind(data.get(position));
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    class AlignmentHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView icon;
        private TextView name;

        public AlignmentHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            name = itemView.findViewById(R.id.tv_name);
            itemView.setOnClickListener(this);
        }

        void bind(AlignmentData data)
        {
            icon.setImageResource(data.iconResId);
            name.setText(data.name);
        }

        @Override
        public void onClick(View v) {
            if (listener != null){
                // Unboxes the position stored at bind time; a row last bound at position 3 reports
                // data.get(3).
                listener.onAlignmentClick(data.get((Integer) itemView.getTag()));
            }
        }
    }

    public static class AlignmentData
    {
        public int iconResId;
        public String name;

        public AlignmentData(String name, int iconResId)
        {
            this.name = name;
            this.iconResId = iconResId;
        }
    }
}
