/*
 * Shows downloadable camera templates and lets a row be selected only once its file is on the
 * device. For each row, binding checks the external "resource" folder's cameraTemplate directory
 * for a file named after the actionType URL. A tap on a row whose file is there selects it and
 * reports it to the listener; a tap on a row without the file starts a download through
 * OkHttpPool. The download callbacks post their work to the UI thread, where mDownloadProgress,
 * shared with binding and clicks, tracks the downloads still running. When a download succeeds,
 * the file is unzipped and the row is then selected as if it had been tapped.
 */
package com.quaveren.jijian.camera.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.widget.CircleProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraTemplateAdapter extends RecyclerView.Adapter<CameraTemplateAdapter.TextViewHolder> {

    private Context mContext;

    private List<ActionItem> mActionList = new ArrayList<>();

    /**
     * -1 means no row is selected, so no highlight shows until a template is picked or
     * setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private OnActionClickListener mListener;

    // Latest progress of each running download, keyed by actionType.
    private final Map<String, Integer> mDownloadProgress = new HashMap<>();

    public CameraTemplateAdapter(Context context) {
        this.mContext = context;
    }

    // The list type CameraStickerFragment passes does not change what this adapter shows.
    public CameraTemplateAdapter(Context context, int type) {
        this(context);
    }

    @Override
    public TextViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        TextViewHolder viewHolder = new TextViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_camera_template, viewGroup, false));
        return viewHolder;
    }

    /**
     * Redraws every row, since the row that was highlighted before is not tracked here.
     */
    public void setSelectedPosition(int position){
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setActionClickListener(OnActionClickListener listener) {
        this.mListener = listener;
    }

    public void updateData(List<ActionItem> list) {
        mActionList = list == null ? new ArrayList<ActionItem>() : list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        final ActionItem actionItem = mActionList.get(position);
        Glide.with(mContext).load(actionItem.srcPath).into(holder.action_icon);
        holder.action_name.setText(actionItem.actionName);

        holder.itemView.setSelected(selectedPosition==position);
        // The frame drawable marks the selected icon; the plain colour replaces it on recycled
        // holders.
        if (selectedPosition==position){
            holder.action_icon.setBackgroundResource(R.drawable.bg_select_corner_statubar);
        }else {
            holder.action_icon.setBackgroundResource(R.color.bg_status_bar);
        }

        // The local file name comes from the actionType URL. Whether the file exists, with any
        // running download, decides the download icon here and the click path below.
        final File file = new File(mContext.getExternalFilesDir("resource").getAbsolutePath() + "/cameraTemplate", OkHttpPool.getUrlName(actionItem.actionType));
        // A non-null value means a download is running. In that case the download icon stays
        // hidden even though the file does not exist yet, and the progress ring shows the stored
        // value, for example 40 when a row rebinds halfway through.
        final Integer downloadProgress = mDownloadProgress.get(actionItem.actionType);
        if (file.exists() || downloadProgress != null) {
            holder.download_icon.setVisibility(View.GONE);
        } else {
            holder.download_icon.setVisibility(View.VISIBLE);
        }
        holder.progress_layout.setVisibility(downloadProgress != null ? View.VISIBLE : View.GONE);
        if (downloadProgress != null) {
            holder.progress_view.setProgress(downloadProgress);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a download is running for this actionType, taps are ignored, so the same
                // item cannot start two downloads.
                if (mDownloadProgress.containsKey(actionItem.actionType)) {
                    return;
                }
                if (file.exists()) {

                    if (null != mListener) {
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                        notifyItemChanged(selectedPosition);
                        mListener.onActionClick(mActionList.get(position));
                    }
                } else {
                    // The views switch at once and the key is stored with 0 before the request
                    // starts, so a rebind or a second tap during the download already sees it as
                    // running.
                    holder.download_icon.setVisibility(View.GONE);
                    holder.progress_layout.setVisibility(View.VISIBLE);
                    holder.progress_view.setProgress(0);
                    mDownloadProgress.put(actionItem.actionType, 0);
                    OkHttpPool.download(actionItem.actionType, mContext.getExternalFilesDir("resource").getAbsolutePath() + "/cameraTemplate", new OkHttpPool.DownloadListener() {
                        @Override
                        public void onSuccess(final File file) {
                            // Unzips into the same directory that the bind-time existence check
                            // looks in. This runs inside the callback, before the UI work is
                            // posted.
                            OkHttpPool.unZipFile(file, mContext.getExternalFilesDir("resource").getAbsolutePath() + "/cameraTemplate",true);
                            ((Activity) mContext).runOnUiThread(() -> {
                                // Removing the key before notifyItemChanged lets the rebind hide
                                // the progress ring and set the download icon from whether the
                                // file now exists.
                                mDownloadProgress.remove(actionItem.actionType);
                                notifyItemChanged(position);
                                // A finished download selects and reports the row in the same way
                                // as a tap on a row that was already downloaded.
                                if (null != mListener) {
                                    notifyItemChanged(selectedPosition);
                                    selectedPosition = position;
                                    notifyItemChanged(selectedPosition);
                                    mListener.onActionClick(mActionList.get(position));
                                }

                            });
                        }

                        @Override
                        public void onProgress(final int progress) {
                            ((Activity) mContext).runOnUiThread(() -> {
                                // Progress is stored only while the key is still present, so an
                                // update that arrives after success or failure does not add the
                                // entry back and leave the row looking busy.
                                if (mDownloadProgress.containsKey(actionItem.actionType)) {
                                    mDownloadProgress.put(actionItem.actionType, progress);
                                }
                                // The holder may have been recycled for another row by now. The
                                // ring is updated only if it still shows this position; otherwise
                                // the stored value is used at the next bind.
                                if (holder.getAdapterPosition() == position) {
                                    holder.progress_view.setProgress(progress);
                                }
                            });
                        }

                        @Override
                        public void onFail(Exception e) {
                            e.printStackTrace();
                            ((Activity) mContext).runOnUiThread(() -> {
                                // Clearing the entry lets the rebind show the download icon again
                                // when no file exists, so a tap can retry. A short toast reports
                                // the failure.
                                mDownloadProgress.remove(actionItem.actionType);
                                notifyItemChanged(position);
                                Toast.makeText(mContext, "模板下载失败", Toast.LENGTH_SHORT).show();
                            });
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

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView action_name;
        ImageView action_icon;
        ImageView download_icon;
        FrameLayout progress_layout;
        CircleProgressView progress_view;

        public TextViewHolder(View view) {
            super(view);
            action_name = (TextView) view.findViewById(R.id.action_text);
            action_icon = (ImageView) view.findViewById(R.id.action_icon);
            download_icon = view.findViewById(R.id.action_download);
            progress_layout = view.findViewById(R.id.progress_layout);
            progress_view = view.findViewById(R.id.progress_view);
        }
    }
}
