/*
 * Lists ActionItem icons and names with one highlighted entry, tracked by selectedPosition. That
 * field starts at 0, so the first row shows as selected until a tap. When a listener is set, a tap
 * moves the highlight by refreshing the old and new rows, then reports the item. updateData must
 * be called before the RecyclerView asks for its count, since mActionList starts null.
 */
package com.quaveren.jijian.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

import java.util.ArrayList;
import java.util.List;

public class AdjustAdapter extends RecyclerView.Adapter<AdjustAdapter.TextViewHolder> {
    protected Context mContext;
    protected List<ActionItem> mActionList;
    protected OnActionClickListener mListener;
    protected int selectedPosition;
    public class TextViewHolder extends RecyclerView.ViewHolder {

        TextView action_name;
        ImageView action_icon;

        public TextViewHolder(View itemView) {
            super(itemView);

            action_name = (TextView) itemView.findViewById(R.id.action_name);
            action_icon = (ImageView) itemView.findViewById(R.id.action_icon);

        }
    }

    public AdjustAdapter(Context context) {
        this.mContext = context;
    }

    public void updateData(List<ActionItem> actionList) {
        // A null list is replaced by an empty one, so getItemCount then returns 0.
        mActionList = actionList == null ? new ArrayList<>() : actionList;
        notifyDataSetChanged();
    }

    public void setActionClickListener(OnActionClickListener listener){
        mListener = listener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_adjust, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        holder.action_name.setText(mActionList.get(position).actionName);
        holder.action_icon.setImageResource(mActionList.get(position).iconResId);

        // Marks the row selected so any state selector on its background can react; the name
        // colour is set by hand below.
        holder.itemView.setSelected(selectedPosition == position);

        if(selectedPosition == position){
            holder.action_name.setTextColor(mContext.getResources().getColor(R.color.text_selected_red));
        }else{
            holder.action_name.setTextColor(mContext.getResources().getColor(R.color.text_white));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    // The old row is refreshed before the index changes, so it rebinds without the
                    // highlight; moving from 2 to 5 rebinds rows 2 and 5 only. With no listener
                    // set, a tap changes nothing.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                    notifyItemChanged(selectedPosition);
                    mListener.onActionClick(mActionList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }

}
