/*
 * Lists animation options, each a Glide-loaded preview image with a name, with one entry
 * highlighted. Selection is tracked two ways: mSelectedItemName decides which rows draw as
 * selected, while selectedPosition records the last tapped row. Both can be set from outside, and
 * each setter redraws the whole list. When a listener is set, a tap updates both fields, refreshes
 * the affected rows and reports the item. Before updateData the list is null and the adapter
 * reports no rows.
 */
package com.quaveren.jijian.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

import java.util.ArrayList;
import java.util.List;

public class AnimaAdapter extends RecyclerView.Adapter<AnimaAdapter.TextViewHolder> {
    protected Context mContext;
    protected List<ActionItem> mActionList;
    protected OnActionClickListener mListener;
    protected int selectedPosition;
    protected String mSelectedItemName;

    public class TextViewHolder extends RecyclerView.ViewHolder {

        ImageView action_icon;
        FrameLayout icon_wu;
        TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);

            action_icon = (ImageView) itemView.findViewById(R.id.iv_view);
            textView = (TextView) itemView.findViewById(R.id.tv_name);
            icon_wu = (FrameLayout) itemView.findViewById(R.id.iv_wu);

        }
    }

    public AnimaAdapter(Context context) {
        this.mContext = context;
    }

    public void updateData(List<ActionItem> actionList) {
        mActionList = actionList == null ? new ArrayList<>() : actionList;
        notifyDataSetChanged();
    }

    public void setSelectedItemName(String name) {
        mSelectedItemName = name;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setActionClickListener(OnActionClickListener listener){
        mListener = listener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_anima, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {

        final ActionItem actionItem=mActionList.get(position);
        // The entry named exactly "无" hides the image and shows the icon_wu frame. icon_wu is
        // null-checked each time, so a layout without that view still binds.
        if(actionItem.actionName.equals("无")){
            holder.action_icon.setVisibility(View.GONE);
            if(holder.icon_wu!=null){
                holder.icon_wu.setVisibility(View.VISIBLE);
            }
        }else{
            holder.action_icon.setVisibility(View.VISIBLE);
            if(holder.icon_wu!=null){
                holder.icon_wu.setVisibility(View.GONE);
            }
        }
        // Glide loads srcPath for every row, including one whose image view is hidden, cropped to
        // fill the view.
        Glide.with(mContext).load(actionItem.srcPath).centerCrop().into(holder.action_icon);
        holder.textView.setText(mActionList.get(position).actionName);

        // Highlighting follows the name, not the position. Two items that share a name both draw
        // as selected, and a null mSelectedItemName selects nothing.
        final boolean isSelected = mActionList.get(position).actionName.equals(mSelectedItemName);
        holder.itemView.setSelected(isSelected);

        if (isSelected) {
            holder.action_icon.setBackgroundResource(R.drawable.bg_select_no_corner);
            if(holder.icon_wu!=null){
                holder.icon_wu.setBackgroundResource(R.drawable.bg_select_no_corner);
            }
        } else {
            holder.action_icon.setBackgroundResource(R.color.bg_window);
            if(holder.icon_wu!=null){
                holder.icon_wu.setBackgroundResource(R.color.bg_window);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    // Every row that carries the previous name is refreshed so its highlight
                    // clears. With the previous selection at row 1 and a tap on row 4, rows 1 and
                    // 4 rebind, plus whichever row selectedPosition held.
                    String previousName = mSelectedItemName;
                    mSelectedItemName = actionItem.actionName;
                    for (int i = 0; i < mActionList.size(); i++) {
                        if (mActionList.get(i).actionName.equals(previousName)) {
                            notifyItemChanged(i);
                        }
                    }
                    // selectedPosition plays no part in drawing; these calls only refresh the rows
                    // it names before and after the tap.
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
        if (mActionList != null) {
            return mActionList.size();
        }
        return 0;
    }

}
