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

/**
 * Curve-speed presets. Tapping a preset marks it "effect" (apply it); tapping the selected preset
 * again, other than "无", marks it "edit" (open the curve editor).
 */
public class CurveSpeedAdapter extends RecyclerView.Adapter<CurveSpeedAdapter.TextViewHolder> {
    private Context mContext;
    private List<ActionItem> mActionList = new ArrayList<>();
    private OnActionClickListener mListener;
    private String mSelectedItemName;

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView action_name;
        ImageView action_icon;

        public TextViewHolder(View itemView) {
            super(itemView);
            action_name = (TextView) itemView.findViewById(R.id.action_name);
            action_icon = (ImageView) itemView.findViewById(R.id.action_icon);
        }
    }

    public CurveSpeedAdapter(Context context) {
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

    public void setActionClickListener(OnActionClickListener listener) {
        mListener = listener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_adjust, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        final ActionItem actionItem = mActionList.get(position);
        holder.action_name.setText(actionItem.actionName);
        holder.action_icon.setImageResource(actionItem.iconResId);
        boolean isSelected = actionItem.actionName.equals(mSelectedItemName);
        holder.itemView.setSelected(isSelected);
        holder.action_name.setTextColor(mContext.getResources().getColor(isSelected ? R.color.text_selected_red : R.color.text_white));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) {
                    return;
                }
                if (actionItem.actionName.equals(mSelectedItemName) && !"无".equals(actionItem.actionName)) {
                    actionItem.actionType = "edit";
                } else {
                    actionItem.actionType = "effect";
                    mSelectedItemName = actionItem.actionName;
                    notifyDataSetChanged();
                }
                mListener.onActionClick(actionItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }
}
