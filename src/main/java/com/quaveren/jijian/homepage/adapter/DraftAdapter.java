/*
 * Shows saved drafts in a RecyclerView, each row with a cover, a name, times, a size and a
 * duration, and supports a selection mode for deleting drafts from the LitePal database. editAll
 * switches every row between a selection checkbox and the option button, and resets all checks. A
 * tap on a checkbox updates both the row's checked flag and checkedList, then reports them through
 * OnDraftItemClick. deleteSelectItems and delete remove rows from the database, the shown list and
 * checkedList together, while updateData replaces the whole list.
 */
package com.quaveren.jijian.homepage.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.homepage.data.DraftData;
import com.zhihu.matisse.internal.ui.widget.CheckView;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.TextViewHolder> {
    private List<DraftData> dataList = new ArrayList<>();
    /**
     * Mirrors the rows whose checked flag is set. editAll clears it, each deletion trims it, and
     * getCheckedList returns this same list.
     */
    private List<DraftData> checkedList = new ArrayList<>();
    private Context mContext;
    private OnDraftItemClick mListener;

    public DraftAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_draft, parent, false));
    }

    /**
     * Returns the adapter's own list, not a copy, so a caller's changes reach the adapter without
     * any notification.
     */
    public List<DraftData> getDataList() {
        return dataList;
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        DraftData data = dataList.get(position);
        // A row with no cover path has any pending load cancelled and its image cleared.
        if (!TextUtils.isEmpty(data.getCoverPath())) {
            Glide.with(mContext).load(data.getCoverPath()).into(holder.iv);
        } else {
            Glide.with(mContext).clear(holder.iv);
            holder.iv.setImageDrawable(null);
        }
        holder.tv_date.setText(data.getName());
        holder.tv_update.setText(data.getUpdateTime());
        holder.tv_size.setText(data.getSize());
        holder.tv_duration.setText(data.getDuration());

        if (data.getShowCheckView()) {
            holder.check_cl.setVisibility(View.VISIBLE);
            holder.option.setVisibility(View.GONE);
        } else {
            holder.check_cl.setVisibility(View.GONE);
            holder.check_view.setChecked(false);
            holder.option.setVisibility(View.VISIBLE);
        }
        holder.check_view.setChecked(data.getChecked());
        // setListener must have been called before any row is tapped, because mListener is called
        // here and in the click handlers below with no null check.
        holder.check_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.check_view.setChecked(!holder.check_view.getChecked());
                if (holder.check_view.getChecked()){
                    checkedList.add(data);
                    data.setChecked(true);
                } else {
                    checkedList.remove(data);
                    data.setChecked(false);
                }
                mListener.onChecked(holder.check_view.getChecked(), checkedList);
            }
        });

        holder.cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is fixed when the row is bound; delete and deleteSelectItems send
                // range-changed notifications so that later rows are rebound with their new
                // positions.
                mListener.onContentClick(position);
            }
        });

        holder.option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onEditClick(position);
            }
        });
    }

    public void setListener(OnDraftItemClick listener) {
        mListener = listener;
    }

    /**
     * Turning selection mode on or off always starts from an empty selection.
     */
    public void editAll(boolean isCheck) {
        for (DraftData data : dataList) {
            data.setShowCheckView(isCheck);
            data.setChecked(false);
        }
        checkedList.clear();
        notifyDataSetChanged();
    }

    public void deleteSelectItems() {
        // Walking from the end keeps the indices of rows not yet visited stable: removing index 3
        // of 5 leaves indices 0 to 2 unchanged for the steps that follow.
        for (int i = dataList.size() - 1; i >= 0; i--) {
            if (dataList.get(i).getChecked()) {
                LitePal.delete(DraftData.class, dataList.get(i).getId());
                notifyItemRemoved(i);
                checkedList.remove(dataList.get(i));
                dataList.remove(i);
                // Rows after the removed one shift down and are rebound to refresh their fixed
                // positions; when the last row was removed, no rows follow.
                if (i != dataList.size()) {
                    notifyItemRangeChanged(i, dataList.size() - i);
                }
            }
        }
    }

    public List<DraftData> getCheckedList() {
        return checkedList;
    }

    public void delete(int position) {
        // Positions at or past the end of the list are ignored.
        if (dataList.size() > position) {
            LitePal.delete(DraftData.class, dataList.get(position).getId());
            checkedList.remove(dataList.get(position));
            dataList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, dataList.size() - position);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * The given list is kept by reference and becomes what getDataList returns; checkedList is not
     * reset here.
     */
    public void updateData(List<DraftData> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }


    public class TextViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;
        TextView tv_date;
        TextView tv_update;
        TextView tv_size;
        TextView tv_duration;
        CheckView check_view;
        ImageView option;
        ConstraintLayout cl;
        ConstraintLayout check_cl;

        public TextViewHolder(View itemView) {
            super(itemView);
            iv = (ImageView) itemView.findViewById(R.id.iv);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_update = (TextView) itemView.findViewById(R.id.tv_update);
            tv_size = (TextView) itemView.findViewById(R.id.tv_size);
            tv_duration = (TextView) itemView.findViewById(R.id.tv_duration);
            option = (ImageView) itemView.findViewById(R.id.option);
            check_view = (CheckView) itemView.findViewById(R.id.check_view);
            cl = (ConstraintLayout) itemView.findViewById(R.id.cl_content);
            check_view.setCountable(false);
            check_cl = (ConstraintLayout) itemView.findViewById(R.id.check_cl);
        }
    }

    public interface OnDraftItemClick {
        void onContentClick(int position);

        void onEditClick(int position);

        void onChecked(boolean isCheck, List<DraftData> data);
    }
}
