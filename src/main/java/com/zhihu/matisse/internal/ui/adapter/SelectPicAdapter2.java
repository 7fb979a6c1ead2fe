/*
 * Shows selected picture items as a RecyclerView grid or list, loading each thumbnail through
 * GlideUtils from the item's uri. The adapter keeps the one list it was given or created and
 * changes it in place when items are added, removed or dragged. The SelectPicAdapterListener, if
 * set, hears about moves and deletions, and gets the current list after setData and each removal.
 * Deletion starts from the delete icon in each row.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.utils.GlideUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectPicAdapter2 extends RecyclerView.Adapter<SelectPicAdapter2.ViewHolder> {

    private List<Item> mData;
    private Context mContext;

    public SelectPicAdapter2(Context mContext) {
        this.mContext = mContext;

    }

    @Override
    public SelectPicAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.select_pic_item_layout_2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectPicAdapter2.ViewHolder holder, int position) {
        // Binding does nothing until a list exists, and null entries are skipped, which leaves the
        // recycled view showing whatever image it had before.
        if (null == mData) {
            return;
        }
        Item item = mData.get(position);
        if (item == null) {
            return;
        }
        GlideUtils.loadPicNormal(holder.select_item_iv, item.uri);


    }

    @Override
    public int getItemCount() {
        return (mData == null ? 0 : mData.size());
    }

    public void setData(List<Item> data) {
        // Keeps the caller's list itself, so later adds, removes and moves change that same list.
        mData = data;
        this.notifyDataSetChanged();
        setTips();
    }

    public void addData(Item data) {
        if (mData == null) {
            // The list is created lazily on the first add; unlike removal, adding does not call
            // setTips.
            mData = new ArrayList<>();
        }
        mData.add(data);
        this.notifyItemInserted(mData.indexOf(data));
    }

    public void removeItem(int position) {
        if (mData == null || mData.size() < 1) {
            return;
        }
        // Tips are reported only after the removal notification, so the listener sees the list
        // without the removed item.
        mData.remove(position);
        this.notifyItemRemoved(position);
        setTips();
    }

    private SelectPicAdapterListener selectPicAdapterListener;

    public void setSelectPicAdapterListener(SelectPicAdapterListener listener){
        this.selectPicAdapterListener = listener;
    }

    public void moveItem(int position,int target){
        // Swapping neighbours one by one moves an item rather than exchanging two; for [A,B,C]
        // moved from 0 to 2 this gives [B,A,C] and then [B,C,A], the order notifyItemMoved
        // expects.
        if (position < target) {
            for (int i = position; i < target; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for (int i = position; i > target; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }
        if (null != selectPicAdapterListener){
            selectPicAdapterListener.move(mData);
        }
        notifyItemMoved(position, target);
    }

    private void setTips() {
        if (null != selectPicAdapterListener){
            selectPicAdapterListener.setTips(mData);
        }
    }



    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView select_item_iv;
        ImageView select_delete_iv;

        public ViewHolder(View itemView) {
            super(itemView);
            select_item_iv = (ImageView) itemView.findViewById(R.id.select_item_iv);
            select_delete_iv = (ImageView) itemView.findViewById(R.id.select_delete_iv);
            select_delete_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // The position can be NO_POSITION or stale while the RecyclerView is
                    // animating, so it is checked against the list before use.
                    if (pos == RecyclerView.NO_POSITION || mData == null || pos >= mData.size()) {
                        return;
                    }
                    if (null != selectPicAdapterListener){
                        // The listener is called before removeItem, so the item is still in the
                        // list; isFinish is true when it is the last one left.
                        selectPicAdapterListener.remove(mData.get(pos),mData.size() == 1);
                    }
                    removeItem(pos);

                }
            });
        }
    }



    public interface SelectPicAdapterListener{
        void move(List<Item> mData);

        void remove(Item item, boolean isFinish);

        void setTips(List<Item> mData);
    }
    /**
     * Returns the live list, not a copy.
     */
    public List<Item> getData(){
        return mData;
    }
}
