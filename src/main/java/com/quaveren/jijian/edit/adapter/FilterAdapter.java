package com.quaveren.jijian.edit.adapter;

import android.content.Context;
import android.text.TextUtils;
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

/**
 * Filters of one category. The selection remembers the category it was made in, so an item of the
 * same name under another category is not highlighted.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.TextViewHolder> {
    private Context mContext;
    private List<ActionItem> mActionList = new ArrayList<>();
    private OnActionClickListener mListener;
    private String mSelectedItemName;
    private String mTitleName;
    private String mSelectedTitleName;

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

    public FilterAdapter(Context context) {
        this.mContext = context;
    }

    public void updateData(List<ActionItem> actionList) {
        mActionList = actionList == null ? new ArrayList<>() : actionList;
        notifyDataSetChanged();
    }

    public void setTitleName(String titleName) {
        mTitleName = titleName;
        notifyDataSetChanged();
    }

    public void setSelectedItemName(String name) {
        mSelectedItemName = name;
        mSelectedTitleName = mTitleName;
        notifyDataSetChanged();
    }

    public void setActionClickListener(OnActionClickListener listener) {
        mListener = listener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_anima, parent, false));
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        final ActionItem actionItem = mActionList.get(position);
        // An item with no picture shows the "none" frame in place of the image.
        Object image = actionItem.iconResId != 0 ? (Object) actionItem.iconResId : actionItem.srcPath;
        boolean none = image == null || (image instanceof String && TextUtils.isEmpty((String) image));
        holder.action_icon.setVisibility(none ? View.GONE : View.VISIBLE);
        if (holder.icon_wu != null) {
            holder.icon_wu.setVisibility(none ? View.VISIBLE : View.GONE);
        }
        if (!none) {
            Glide.with(mContext).load(image).centerCrop().into(holder.action_icon);
        }
        holder.textView.setText(actionItem.actionName);

        boolean isSelected = actionItem.actionName.equals(mSelectedItemName) && TextUtils.equals(mTitleName, mSelectedTitleName);
        holder.itemView.setSelected(isSelected);
        int background = isSelected ? R.drawable.bg_select_no_corner : R.color.bg_window;
        holder.action_icon.setBackgroundResource(background);
        if (holder.icon_wu != null) {
            holder.icon_wu.setBackgroundResource(background);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedItemName = actionItem.actionName;
                mSelectedTitleName = mTitleName;
                notifyDataSetChanged();
                if (mListener != null) {
                    mListener.onActionClick(actionItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }
}
