/*
 * Shows a category title above a horizontal list of ListData cards, using a layout inflated into
 * this FrameLayout and a nested RecyclerView adapter. setUpRecycler creates the adapter, gives it
 * the list and attaches it with a horizontal LinearLayoutManager. addListener reads that adapter,
 * so it must be called after setUpRecycler. When a card is tapped, the adapter passes the item
 * bound to that row to the listener.
 */
package com.quaveren.jijian.homepage.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.ListData;

import java.util.ArrayList;
import java.util.List;

public class HomePageRecyclerItem extends FrameLayout {
    private Context mActivity;
    private HomePageAdapter adapter;
    private TextView tvCategory;
    private RecyclerView recyclerView;

    public HomePageRecyclerItem(@NonNull Context context) {
        this(context, null);
    }

    public HomePageRecyclerItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomePageRecyclerItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context is kept so setUpRecycler can later build the adapter and layout manager with
        // it.
        mActivity = context;
        // Passing attachToRoot as true makes the layout's views children of this FrameLayout,
        // which is why findViewById on this view finds them next.
        LayoutInflater
                .from(context)
                .inflate(R.layout.homepage_recycler_item, this, true);

        tvCategory = findViewById(R.id.tvCategory);
        recyclerView = findViewById(R.id.recycler);
    }

    public void setUpRecycler(List<ListData> list) {
        // Each call builds a fresh adapter, so any listener set on the previous one is lost and
        // addListener has to be called again.
        adapter = new HomePageAdapter(mActivity);
        adapter.updateData(list);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Requires setUpRecycler to have run first, because adapter stays null until then.
     */
    public void addListener(HomePageAdapter.OnItemClickListener listener) {
        adapter.setListener(listener);
    }

    public void setCategoryText(String category) {
        tvCategory.setText(category);
    }

    public static class HomePageAdapter extends RecyclerView.Adapter<HomePageAdapter.TextViewHolder> {
        private Context mContext;
        private List<ListData> mActionList;
        private OnItemClickListener mListener;

        public HomePageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public TextViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_homepage, viewGroup, false));
        }

        //为holder设置数据
        public void updateData(List<ListData> actionList) {
            // A null list becomes an empty one so getItemCount returns 0 instead of throwing. A
            // non-null list is kept by reference, so later outside edits show only after another
            // notify.
            mActionList = actionList == null ? new ArrayList<>() : actionList;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(TextViewHolder holder, int position) {
            ListData actionItem = mActionList.get(position);
            holder.name.setText(actionItem.name);
            Glide.with(holder.iv).load(actionItem.cover_image).error(R.drawable.tupian_morengfengmian).into(holder.iv);
            // For example, duration 15 and image_num 6 give the caption "15s | P6".
            holder.time.setText(actionItem.duration + "s | P" + actionItem.image_num);
            // The click handler captures the item bound at this position, and rebinding the holder
            // replaces it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener must have been set before the first tap, because mListener is not
                    // checked for null.
                    mListener.onClick(actionItem);
                }
            });

        }

        public interface OnItemClickListener {
            public void onClick(ListData item);
        }

        public void setListener(OnItemClickListener listener) {
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mActionList.size();
        }

        /**
         * Each holder looks up its three views once, so onBindViewHolder can set them without
         * searching the row again.
         */
        public class TextViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView time;
            ImageView iv;

            public TextViewHolder(View itemView) {
                super(itemView);
                //首先找到布局
                name = (TextView) itemView.findViewById(R.id.tv_name);
                time = (TextView) itemView.findViewById(R.id.tv_time);
                iv = (ImageView) itemView.findViewById(R.id.iv);
            }
        }
    }
}
