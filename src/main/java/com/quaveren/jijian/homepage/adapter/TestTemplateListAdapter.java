/*
 * Lists test templates as grid cards and hands the tapped template to a listener. Each card shows
 * the template's name, its cover image and a line with duration and image count. updateData swaps
 * in a new list and redraws everything, while each bind loads the cover through Glide with a
 * fallback picture.
 */
package com.quaveren.jijian.homepage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.homepage.data.TemplateTestBean;
import com.quaveren.jijian.utils.OkHttpPool;

import java.util.ArrayList;
import java.util.List;

public class TestTemplateListAdapter extends RecyclerView.Adapter<TestTemplateListAdapter.TextViewHolder> {

    private List<TemplateTestBean.Template> mActionList = new ArrayList<>();

    private Context mContext;
    private OnTestTemplateClick mListener;

    public TestTemplateListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Null becomes an empty list so getItemCount can always call size().
     */
    public void updateData(List<TemplateTestBean.Template> data) {
        if (data == null) {
            data = new ArrayList<>();
        }
        mActionList = data;
        notifyDataSetChanged();
    }

    public void setListener(OnTestTemplateClick mListener) {
        this.mListener = mListener;
    }

    public interface OnTestTemplateClick {
        void onClick(TemplateTestBean.Template listData);
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_template, parent, false));
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        TemplateTestBean.Template item = mActionList.get(position);
        holder.name.setText(item.template_name);
        // The cover address passes through OkHttpPool.urlChange before loading; if loading fails,
        // the default cover drawable is shown instead.
        Glide.with(holder.iv).load(OkHttpPool.urlChange(item.template_cover_image)).error(R.drawable.tupian_morengfengmian).into(holder.iv);
        // Renders seconds, then image count: duration_sec 15 and image_num 3 give "15s | P3".
        holder.time.setText(item.duration_sec + "s | P" + item.image_num);
        holder.itemView.setOnClickListener(v -> {
            // setListener must have been called before any card is tapped, because the listener is
            // invoked directly. VajraTemplateListActivity sets it right after creating the
            // adapter.
            mListener.onClick(item);
        });
    }


    @Override
    public int getItemCount() {
        return mActionList.size();
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView time;
        ImageView iv;
        public TextViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
            time = itemView.findViewById(R.id.tv_time);
            iv = itemView.findViewById(R.id.iv);
        }
    }

}
