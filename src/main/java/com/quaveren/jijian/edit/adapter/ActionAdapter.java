/*
 * Shows a list of ActionItem entries, each as an icon and a name, and reports taps to one
 * listener. Being a ListAdapter, it takes whole lists from callers and lets the DiffUtil callback
 * decide which rows change, using the action name as both identity and content. Each view holder
 * registers itself as its row's click handler and finds the tapped item from its current adapter
 * position, not from a value captured at bind time.
 */
package com.quaveren.jijian.edit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

public class ActionAdapter extends ListAdapter<ActionItem, ActionAdapter.ActionViewHolder> {

    private OnActionClickListener mListener;

    public ActionAdapter() {
        super(new ActionDiffCallback());

    }

    @NonNull
    @Override
    public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_action, parent, false);
        return new ActionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mIcon;
        private final TextView mName;

        ActionViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.action_icon);
            mName = itemView.findViewById(R.id.action_name);
            itemView.setOnClickListener(this);
        }

        void bind(ActionItem item) {
            mIcon.setImageResource(item.iconResId);
            mName.setText(item.actionName);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int position = getAdapterPosition();
                // A holder whose row is being removed, or is not yet laid out, has no position, so
                // the tap is dropped rather than indexing with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                mListener.onActionClick(getItem(position));
            }
        }
    }

    static class ActionDiffCallback extends DiffUtil.ItemCallback<ActionItem> {
        @Override
        public boolean areItemsTheSame(@NonNull ActionItem oldItem, @NonNull ActionItem newItem) {
            // Items with the same name count as the same row, so names should be unique within a
            // list. Because areContentsTheSame also compares only the name, a changed icon under
            // an unchanged name never triggers a rebind.
            return oldItem.actionName.equals(newItem.actionName);
        }

        @Override
        public boolean areContentsTheSame(@NonNull ActionItem oldItem, @NonNull ActionItem newItem) {
            return oldItem.actionName.equals(newItem.actionName);
        }
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        mListener = listener;
    }
}
