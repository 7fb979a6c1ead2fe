/*
 * Shows one template category as a two-column grid of cards. newInstance stores the category's
 * JSON in the arguments; initArguments reads it back, and initView parses it into CategoryModel
 * and fills the nested GridTemplatePageAdapter. Each card shows a cover, a name, and a duration
 * and image-count label. Tapping a card that has a url opens TemplatePreviewActivity with that
 * item re-serialized to JSON.
 */
package com.quaveren.jijian.homepage.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.homepage.widget.HomePageRecyclerItem;
import com.quaveren.jijian.standardtemplate.TemplatePreviewActivity;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ScreenUtil;
import com.zhihu.matisse.internal.ui.widget.MediaGridInset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GridTemplateFragment extends BaseFragment {

    private static final String ITEM = "ITEM";
    private static final String DEMO_VIDEO = "DEMO_VIDEO";
    private String itemString;
    RecyclerView recyclerView;
    private List<ListData> itemArrayList;

    /**
     * The item string is JSON that parses as a CategoryModel; initView reads it through
     * itemString.
     */
    public static GridTemplateFragment newInstance(String item) {
        GridTemplateFragment templateFragment = new GridTemplateFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ITEM, item);
        templateFragment.setArguments(bundle);
        return templateFragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        itemString = bundle.getString(ITEM);
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_grid_template;
    }

    @Override
    protected void initView() {
        recyclerView = mRootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),2));
        CategoryModel categoryModel = OkHttpPool.GSON_INSTANCE.fromJson(itemString, CategoryModel.class);
        // A null list becomes an empty ArrayList. Otherwise Arrays.asList wraps the array as a
        // fixed-size view, so this list cannot grow or shrink.
        itemArrayList = categoryModel.data.list == null ? new ArrayList<>() : Arrays.asList(categoryModel.data.list);
        GridTemplatePageAdapter adapter = new GridTemplatePageAdapter(mActivity);
        adapter.updateData(itemArrayList);
        // Adds 16dp spacing between the two columns; the false flag leaves the outer edges without
        // that inset.
        recyclerView.addItemDecoration(new MediaGridInset(2, ScreenUtil.INSTANCE.dp2px(16), false));
        recyclerView.setAdapter(adapter);
        adapter.setListener(listData -> {
            // Items with no url are ignored, so only playable templates open the preview.
            if(listData.url!=null){
                Intent intent = new Intent(getActivity(), TemplatePreviewActivity.class);
                intent.putExtra(DEMO_VIDEO, OkHttpPool.GSON_INSTANCE.toJson(listData));
                getActivity().startActivity(intent);

            }
        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void onLazyLoad() {

    }



    /**
     * Binds ListData items to item_template cards and forwards card taps to mListener.
     */
    public static class GridTemplatePageAdapter extends RecyclerView.Adapter<GridTemplatePageAdapter.TextViewHolder> {
        private Context mContext;
        private List<ListData> mActionList = new ArrayList<>();
        /**
         * Set through setListener. onBindViewHolder calls it with no null check, so it must be set
         * before any card is tapped; initView sets it right after setAdapter.
         */
        private HomePageRecyclerItem.HomePageAdapter.OnItemClickListener mListener;

        public GridTemplatePageAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextViewHolder textViewHolder = new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_template, parent, false));
            return textViewHolder;
        }

        public void updateData(List<ListData> list) {
            // A null list is replaced with an empty one, so getItemCount never sees null.
            this.mActionList = list == null ? new ArrayList<>() : list;
            notifyDataSetChanged();
        }


        @Override
        public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
           final ListData listData = mActionList.get(position);
           holder.name.setText(listData.name);
           // Falls back to the default cover drawable when the image cannot load.
           Glide.with(holder.iv).load(listData.cover_image).error(R.drawable.tupian_morengfengmian).into(holder.iv);
            // Builds the label from duration and image count, e.g. duration 15 and image_num 6
            // give "15s | P6".
            String s = listData.duration + "s | P" + listData.image_num;
           holder.time.setText(s);
           holder.itemView.setOnClickListener(v -> mListener.onClick(listData));
        }

        public void setListener(HomePageRecyclerItem.HomePageAdapter.OnItemClickListener listener) {
            this.mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mActionList.size();
        }

        public class TextViewHolder extends RecyclerView.ViewHolder {
            ImageView iv;
            TextView name;
            TextView time;

            public TextViewHolder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_name);
                time = itemView.findViewById(R.id.tv_time);
                iv = itemView.findViewById(R.id.iv);
            }

        }
    }
}
