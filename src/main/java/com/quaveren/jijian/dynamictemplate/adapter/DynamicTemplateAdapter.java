/*
 * Lists templates with thumbnails, downloads and unzips a template's package into cachePath on
 * demand, and reports ready templates through OnItemClick. A template counts as available when a
 * folder named from its actionType exists under cachePath. That check decides the download icon on
 * bind and whether a tap applies the template at once or downloads it first. Item 0 is also
 * handled during binding, once per adapter, so a template is applied without a tap. Downloads
 * started by a tap update the holder captured at that moment, then move the highlight with two
 * notifyItemChanged calls before calling onActionClick.
 */
package com.quaveren.jijian.dynamictemplate.adapter;

import android.app.Activity;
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
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.widget.CircleProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DynamicTemplateAdapter extends RecyclerView.Adapter<DynamicTemplateAdapter.TextViewHolder> {

    /**
     * Replaced, not copied, by updateData; a null list becomes an empty one.
     */
    List<ActionItem> mActionList = new ArrayList<>();
    /**
     * Index into mActionList of the highlighted template; -1 means none.
     */
    int selectedPosition = -1;
    /**
     * Folder that packages are unpacked into; its path is also checked for "dynamic" to choose the
     * unselected background.
     */
    String cachePath;
    Context mContext;
    OnItemClick mListener;
    /**
     * Makes item 0, cached or downloaded on bind, start its download or report onActionClick once
     * per adapter instead of on every rebind.
     */
    private boolean ifInit = false;

    public DynamicTemplateAdapter(Context context, String cacheFolder) {
        mContext = context;
        cachePath = cacheFolder;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_dynamic_template, parent, false));
    }

    public boolean getIfHasSubtitle(){
        // True when nothing is selected or the selected item's id differs from the "无字幕" marker;
        // only that exact id counts as having no subtitles.
        return selectedPosition == -1 || !"无字幕".equals(mActionList.get(selectedPosition).id);
    }

    public void setSelectedPosition(int position) {
        // Every row is rebound, but the item-0 work does not repeat because ifInit was set on its
        // first bind.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setActionClickListener(OnItemClick listener) {
        mListener = listener;
    }

    public void updateData(List<ActionItem> actionList) {
        if (actionList == null) {
            mActionList = new ArrayList<>();
        } else {
            mActionList = actionList;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        final ActionItem item = mActionList.get(position);

        Glide.with(mContext).load(item.srcPath).into(holder.action_icon);

        holder.action_name.setText(item.actionName);
        holder.itemView.setSelected(selectedPosition == position);
        if (selectedPosition == position) {
            holder.action_icon.setBackgroundResource(R.drawable.bg_select_corner);
        } else {
            // The unselected background depends on which cache folder this adapter serves.
            if (cachePath.contains("dynamic")){
                holder.action_icon.setBackgroundResource(R.color.bg_edit_panel);
            }else{
                holder.action_icon.setBackgroundResource(R.color.bg_status_bar);
            }
        }

        // The same name derivation is used in the click handler; the existence of this folder, not
        // of a file, marks the package as unpacked.
        File destFolder = new File(cachePath, OkHttpPool.getUrlName(item.actionType));
        if (destFolder.exists()) {
            holder.download_icon.setVisibility(View.GONE);
        } else {
            holder.download_icon.setVisibility(View.VISIBLE);
        }

        // Position 0 is handled on bind. If its package is missing it is downloaded once; otherwise
        // it is applied once.
        if (0 == position) {
            if (!destFolder.exists() && !ifInit) {
                //第一个默认去选择
                ifInit = true;
                // mListener is called without a null check here, so a listener must be set before
                // item 0 is first bound; onDownloadStart lets the screen show its downloading
                // state.
                mListener.onDownloadStart();
                holder.download_icon.setVisibility(View.GONE);
                holder.progress_layout.setVisibility(View.VISIBLE);
                holder.progress_view.setProgress(0);
                OkHttpPool.download(item.actionType, cachePath, new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(File file) {
                        // The unzip runs on the download callback's thread before anything is
                        // posted, so the folder exists by the time the row and the listener see
                        // it.
                        OkHttpPool.unZipFile(file, cachePath, true);
                        // The listener runs on the UI thread too, and selectedPosition stays
                        // unchanged.
                        ((Activity) mContext).runOnUiThread(() -> {
                            holder.progress_layout.setVisibility(View.GONE);
                            holder.download_icon.setVisibility(View.GONE);
                            // mActionList.get(position) reads whichever list is current when the
                            // download ends.
                            mListener.onActionClick(mActionList.get(position), position);
                        });
                    }

                    @Override
                    public void onProgress(int progress) {
                        ((Activity) mContext).runOnUiThread(() -> {
                            holder.progress_view.setProgress(progress);
                        });
                    }

                    @Override
                    public void onFail(Exception e) {
                        onDownloadFailed(holder);
                    }
                });
            } else {
                if (!ifInit) {
                    ifInit = true;
                    // An already unpacked item 0 is applied at once on first bind, without moving
                    // the highlight.
                    mListener.onActionClick(mActionList.get(position), position);
                }
            }
        }

        holder.itemView.setOnClickListener(v -> {

            // The item with this exact name is applied on tap with no folder check and no onClick
            // call.
            if (item.actionName.equals("夏日情绪")) {
                if (mListener != null) {
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                    notifyItemChanged(selectedPosition);
                    mListener.onActionClick(mActionList.get(position), position);
                }
            } else {
                if (mListener != null) {
                    // onClick fires for every other tap, before the availability check, whether or
                    // not a download follows.
                    mListener.onClick(position);
                }

                // Checked again at tap time, since the package may have been downloaded after this
                // row was bound.
                File targetFolder = new File(cachePath, OkHttpPool.getUrlName(item.actionType));

                if (targetFolder.exists()) {
                    if (mListener != null) {
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                        notifyItemChanged(selectedPosition);
                        mListener.onActionClick(mActionList.get(position), position);
                    }
                } else {
                    //自动下载
                    mListener.onDownloadStart();
                    holder.download_icon.setVisibility(View.GONE);
                    holder.progress_layout.setVisibility(View.VISIBLE);
                    holder.progress_view.setProgress(0);
                    // Progress and the result go to the holder captured at tap time.
                    OkHttpPool.download(item.actionType, cachePath, new OkHttpPool.DownloadListener() {
                        @Override
                        public void onSuccess(File file) {
                            OkHttpPool.unZipFile(file, cachePath, true);
                            ((Activity) mContext).runOnUiThread(() -> {
                                holder.progress_layout.setVisibility(View.GONE);
                                holder.download_icon.setVisibility(View.GONE);

                                if (mListener != null) {
                                    // The old index is refreshed before the field changes and the
                                    // new one after, so only those two rows rebind to move the
                                    // highlight.
                                    notifyItemChanged(selectedPosition);
                                    selectedPosition = position;
                                    notifyItemChanged(selectedPosition);
                                    mListener.onActionClick(mActionList.get(position), position);
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress) {
                            ((Activity) mContext).runOnUiThread(() -> {
                                holder.progress_view.setProgress(progress);
                            });
                        }

                        @Override
                        public void onFail(Exception e) {
                            onDownloadFailed(holder);
                        }
                    });
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }


    /** A failed download shows the row's download icon again and frees the screen. */
    private void onDownloadFailed(TextViewHolder holder) {
        ((Activity) mContext).runOnUiThread(() -> {
            holder.progress_layout.setVisibility(View.GONE);
            holder.download_icon.setVisibility(View.VISIBLE);
            ((Activity) mContext).findViewById(R.id.view_downloading).setVisibility(View.GONE);
        });
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        ImageView action_icon;
        TextView action_name;
        ImageView download_icon;
        FrameLayout progress_layout;
        CircleProgressView progress_view;

        public TextViewHolder(View view) {
            super(view);
            action_name = (TextView) view.findViewById(R.id.action_text);
            action_icon = (ImageView) view.findViewById(R.id.action_icon);
            download_icon = (ImageView) view.findViewById(R.id.action_download);
            progress_layout = view.findViewById(R.id.progress_layout);
            progress_view = view.findViewById(R.id.progress_view);
        }
    }

    /**
     * onClick comes on each tap of any item other than the specially named one, onDownloadStart
     * when a download begins, and onActionClick when a template is ready to apply.
     */
    public interface OnItemClick {
        void onClick(int position);

        void onDownloadStart();

        void onActionClick(ActionItem item, int position);
    }
}
