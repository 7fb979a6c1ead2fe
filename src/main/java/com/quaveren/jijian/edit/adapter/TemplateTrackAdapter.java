/*
 * Shows a horizontal row of template cards, each with a Glide-loaded icon, a name, and a download
 * badge that appears only when the template's file is missing from cachePath. Tapping a card whose
 * file exists moves the highlight to it and reports it through OnItemClick.onActionClick. Tapping
 * a missing one first reports onDownloadStart and shows a progress ring fed by
 * OkHttpPool.download; the result is then unzipped, and the card is selected and reported the same
 * way. The context must be an Activity, because the download callbacks post their view changes
 * through runOnUiThread.
 */
package com.quaveren.jijian.edit.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.widget.CircleProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateTrackAdapter extends RecyclerView.Adapter<TemplateTrackAdapter.TextViewHolder>{


    private List<ActionItem> mActionList = new ArrayList<>();

    private OnItemClick mListener;

    private Context mContext;

    /**
     * Adapter position of the highlighted card; the starting value -1 matches no row, so at first
     * nothing is highlighted.
     */
    private int selectedPosition = -1;

    /**
     * Directory that templates are unzipped into; a card counts as downloaded when a file named by
     * OkHttpPool.getUrlName(actionType) exists here.
     */
    private String cachePath;

    public class TextViewHolder extends RecyclerView.ViewHolder{
        TextView action_name;
        ImageView action_icon;
        ImageView download_icon;
        FrameLayout progress_layout;

        CircleProgressView progress_view;
        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            action_name = itemView.findViewById(R.id.action_text);
            action_icon = itemView.findViewById(R.id.action_icon);
            download_icon = itemView.findViewById(R.id.action_download);
            progress_layout = itemView.findViewById(R.id.progress_layout);
            progress_view = itemView.findViewById(R.id.progress_view);
        }
    }

    public TemplateTrackAdapter(Context context,String cachePath){
        mContext = context;
        this.cachePath = cachePath;
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_dynamic_template, parent, false);
        return new TextViewHolder(v);
    }

    /**
     * Rebinds every row, so the previously highlighted card loses its highlight and the new one
     * gains it through itemView.setSelected.
     */
    public void setSelectedPosition(int position){
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setActionClickListener(OnItemClick listener){
        mListener = listener;
    }

    public interface OnItemClick{
        void onClick(int pos);

        void onActionClick(ActionItem actionItem,int pos);

        void onDownloadStart();
    }

    /**
     * A null list is replaced by an empty one, so getItemCount returns 0 instead of throwing; the
     * given list is kept by reference.
     */
    public void updateData(List<ActionItem> list) {
        if(list == null) {
            list = new ArrayList<>();
        }
        this.mActionList = list;
        this.notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {

        ActionItem actionItem = mActionList.get(position);

        Glide.with(mContext).load(actionItem.srcPath).into(holder.action_icon);
        holder.action_name.setText(actionItem.actionName);

        holder.itemView.setSelected(selectedPosition == position);
        // The file check runs on every bind, so a badge reflects any download that finished since
        // the row was last bound.
        if(new File(cachePath, OkHttpPool.getUrlName(actionItem.actionType)).exists()) {
            holder.download_icon.setVisibility(View.GONE);
        }else {
            holder.download_icon.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(view->{
            if(mListener != null) mListener.onClick(position);
            if(new File(cachePath, OkHttpPool.getUrlName(actionItem.actionType)).exists()) {
                if(mListener != null) {
                    // The old row is notified before selectedPosition changes and the new row
                    // after it, so both rebind: the old one drops its highlight and the new one
                    // shows it.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                    notifyItemChanged(selectedPosition);
                    mListener.onActionClick(mActionList.get(position),position);
                }
            }  else  {
                mListener.onDownloadStart();
                // The badge is swapped for the progress ring, which is reset to 0 so a reused
                // holder doesn't show an old value.
                holder.download_icon.setVisibility(View.GONE);
                holder.progress_layout.setVisibility(View.VISIBLE);
                holder.progress_view.setProgress(0);
                OkHttpPool.download(actionItem.actionType, cachePath, new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(File file) {
                        // Unzipping happens in the callback itself, before anything is posted, so
                        // the card is selected and reported only after its files are unpacked.
                        OkHttpPool.unZipFile(file,cachePath, true);
                        ((Activity)mContext).runOnUiThread(()->{
                            // View changes go through runOnUiThread, so they happen on the main
                            // thread whichever thread OkHttpPool calls back on.
                            holder.progress_layout.setVisibility(View.GONE);
                            holder.download_icon.setVisibility(View.GONE);
                            if(mListener != null) {
                                notifyItemChanged(selectedPosition);
                                selectedPosition = position;
                                notifyItemChanged(selectedPosition);
                                mListener.onActionClick(mActionList.get(position),position);
                            }
                        });
                    }

                    @Override
                    public void onFail(Exception e) {
                        ((Activity)mContext).runOnUiThread(()->{
                            // On failure the ring hides and the badge returns, so the card can be
                            // tapped again to retry.
                            holder.progress_layout.setVisibility(View.GONE);
                            holder.download_icon.setVisibility(View.VISIBLE);
                        });
                    }

                    @Override
                    public void onProgress(int progress) {
                        ((Activity)mContext).runOnUiThread(()->{
                            holder.progress_view.setProgress(progress);
                        });
                    }
                });
            }

        });

    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }
}
