/*
 * Shows background choices as image tiles and reports taps to one listener. The type string fixed
 * at construction ("color", "style" or "blurred") picks both the row layout and how each
 * ActionItem's iconResId is used. For "color" it is read as a colour resource; for the other two
 * it is a drawable. updateData must be called before the list is shown, since mActionList starts
 * null.
 */
package com.quaveren.jijian.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

import java.util.ArrayList;
import java.util.List;

public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.TextViewHolder> {
    private Context mContext;
    private List<ActionItem> mActionList;
    private OnActionClickListener mListener;
    private String type;
    public class TextViewHolder extends RecyclerView.ViewHolder {

        ImageView action_icon;

        public TextViewHolder(View itemView) {
            super(itemView);

            action_icon = (ImageView) itemView.findViewById(R.id.iv_view);

        }
    }

    public BackgroundAdapter(Context context, String type) {
        this.mContext = context;
        this.type=type;
    }

    public void updateData(List<ActionItem> actionList) {
        mActionList = actionList == null ? new ArrayList<>() : actionList;
        notifyDataSetChanged();
    }

    public void setActionClickListener(OnActionClickListener listener){
        mListener = listener;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A switch on a String compares with equals, so type must be non-null here; any value
        // other than the three cases yields no holder.
        switch (type) {
            case "color":
                return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_background_color, parent, false));
            case "style":
                return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_background_style, parent, false));
            case "blurred":
                return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_background_blurred, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, final int position) {
        if ("color".equals(type)) {
            // Here iconResId goes through getColor, so in "color" mode it must name a colour
            // resource; in the other modes the same field names a drawable.
            holder.action_icon.setBackgroundColor(mContext.getResources().getColor(mActionList.get(position).iconResId));
        } else if ("style".equals(type)) {
            holder.action_icon.setImageResource(mActionList.get(position).iconResId);
        } else if ("blurred".equals(type)) {
            holder.action_icon.setImageResource(mActionList.get(position).iconResId);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    // The item is looked up at tap time, using the position captured during bind.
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
