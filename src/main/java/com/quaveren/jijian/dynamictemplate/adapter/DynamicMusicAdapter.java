/*
 * Shows a list of downloadable music items, highlights the one whose name matches
 * mSelectedItemName, and fetches each item's file on demand. A tap records the new name and
 * rebinds every row. Binding the selected row then either marks it ready, when its file already
 * sits in the music cache folder, or starts a download and shows a progress ring. Download
 * callbacks find their row through mDownloadHolders rather than the holder captured at start, so
 * progress follows the item across view recycling. When a download ends its entry is removed, and
 * if the item is still selected the list is rebound, so the row turns ready on success (when a
 * listener is set) or loses its selection on failure.
 */
package com.quaveren.jijian.dynamictemplate.adapter;

import android.app.Activity;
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
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.widget.CircleProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicMusicAdapter extends RecyclerView.Adapter<DynamicMusicAdapter.TextViewHolder> {

    /**
     * Replaced, not copied, by updateData; a null list becomes an empty one, so getItemCount never
     * sees null.
     */
    private List<ActionItem> mActionList = new ArrayList<>();
    private Context mContext;
    /**
     * Selection is by actionName, so every item sharing that name is shown selected; null means
     * nothing is selected.
     */
    private String mSelectedItemName;
    /**
     * Set only when the selected row binds in its ready state; every other bind leaves it as it
     * was.
     */
    private TextViewHolder mSelectViewHolder;
    /**
     * Running downloads keyed by actionType, mapped to the holder that currently shows their
     * progress (null while no holder is bound to that item).
     */
    private final Map<String, TextViewHolder> mDownloadHolders = new HashMap<>();

    private OnActionClickListener mListener;

    public DynamicMusicAdapter(Context context) {
        mContext = context;
    }

    public void updateData(List<ActionItem> actionList) {
        if (actionList == null) {
            mActionList = new ArrayList<>();
        } else {
            mActionList = actionList;
        }
        // Every row is rebound because selection and download state are drawn per row.
        notifyDataSetChanged();
    }

    public void setActionClickListener(OnActionClickListener listener){
        mListener = listener;
    }

    /**
     * Pass null to clear the selection; every row is rebound.
     */
    public void setSelectedItemName(String name){
        mSelectedItemName = name;
        notifyDataSetChanged();
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new TextViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_dynamic_music, parent, false));
    }

    public TextViewHolder getSelectViewHolder(){
        return mSelectViewHolder;
    }

    /**
     * Unhooks a holder from any download it was showing before the holder is reused, so that
     * download's progress and completion no longer touch this view. Entries are set to null rather
     * than removed, because the presence of a key is what marks a download as still running.
     */
    private void detachHolder(TextViewHolder holder) {
        for (Map.Entry<String, TextViewHolder> entry : mDownloadHolders.entrySet()) {
            if (entry.getValue() == holder) {
                entry.setValue(null);
            }
        }
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {

        final ActionItem actionItem = mActionList.get(position);
        // This must run before the new binding decides anything; the progress ring hidden next is
        // shown again below only for a selected item whose file is still missing.
        detachHolder(holder);
        holder.progress_layout.setVisibility(View.GONE);
        holder.action_name.setText(actionItem.actionName);

        Glide.with(holder.action_icon)
                .load(actionItem.iconResId)
                .centerCrop()
                .into(holder.action_icon);

        // A null mSelectedItemName makes this false for every row.
        boolean isSelect = actionItem.actionName.equals(mSelectedItemName);

        // The cached file lives in the music folder under the app's external "resource" directory,
        // named from actionType, which is also the value handed to OkHttpPool.download. Whether
        // this file exists is the only test for "downloaded".
        File dyTemFolder = new File(mContext.getExternalFilesDir("resource").getAbsolutePath() + "/dynamicTemplate/music/", OkHttpPool.getNameFromUrl(actionItem.actionType));

        if (isSelect) {
            if (dyTemFolder.exists()) {
                // 已经下载过了
                if (holder.iv_play.getVisibility() == View.GONE) {
                    // The play icon starts selected only when the row becomes ready from a hidden
                    // state; a row already showing the icon keeps its current selected state
                    // across rebinds.
                    holder.iv_play.setSelected(true);
                }
                holder.iv_play.setVisibility(View.VISIBLE);
                holder.action_icon.setAlpha(1.0f);
                holder.action_name.setTextColor(mContext.getResources().getColor(R.color.white));
                // A repeat limit of -1 scrolls the full name endlessly, and a TextView runs its
                // marquee only while focused, which is why the focus calls follow.
                holder.action_name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.action_name.setMarqueeRepeatLimit(-1);
                holder.action_name.setFocusable(true);
                holder.action_name.setFocusableInTouchMode(true);
                holder.action_name.requestFocus();

                mSelectViewHolder = holder;

            } else {

                holder.progress_layout.setVisibility(View.VISIBLE);
                // The ring restarts at 0 on each bind; the next onProgress of a running download
                // restores the real value.
                holder.progress_view.setProgress(0);
                // containsKey, not get, tells whether a download is running, because a detached
                // entry holds null. Example: holder A starts the download and is then recycled for
                // another item, so the entry becomes null; rebinding this item with holder B finds
                // the key, points it at B and starts no second download.
                boolean running = mDownloadHolders.containsKey(actionItem.actionType);
                mDownloadHolders.put(actionItem.actionType, holder);
                // mContext must be an Activity while a download runs, since each callback casts it
                // to post its work on the UI thread.
                if (!running) OkHttpPool.download(actionItem.actionType, mContext.getExternalFilesDir("resource").getAbsolutePath() + "/dynamicTemplate/music", new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(File file) {
                        ((Activity) mContext).runOnUiThread(() -> {
                            // Removing the key ends the running mark, so a later bind of this item
                            // without its file starts a fresh download.
                            TextViewHolder downloadHolder = mDownloadHolders.remove(actionItem.actionType);
                            if (downloadHolder != null) {
                                downloadHolder.progress_layout.setVisibility(View.GONE);
                            }

                            // The rebind finds the file present and takes the downloaded branch.
                            // Selection and onActionClick happen only if a listener is set and
                            // this item is still the selected one.
                            if (mListener != null && actionItem.actionName.equals(mSelectedItemName)) {
                                mSelectedItemName = actionItem.actionName;
                                notifyDataSetChanged();
                                mListener.onActionClick(actionItem);
                            }

                        });
                    }

                    @Override
                    public void onProgress(int progress) {
                        ((Activity) mContext).runOnUiThread(() -> {
                            // get, not remove: the entry must stay so later progress and the final
                            // callback still find it.
                            TextViewHolder downloadHolder = mDownloadHolders.get(actionItem.actionType);
                            if (downloadHolder != null) {
                                downloadHolder.progress_view.setProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void onFail(Exception e) {
                        ((Activity) mContext).runOnUiThread(() -> {
                            TextViewHolder downloadHolder = mDownloadHolders.remove(actionItem.actionType);
                            if (downloadHolder != null) {
                                downloadHolder.progress_layout.setVisibility(View.GONE);
                            }
                            // The selection is cleared only if the user has not moved on; the
                            // rebind then shows the row unselected, and because no file exists a
                            // later tap retries the download.
                            if (actionItem.actionName.equals(mSelectedItemName)) {
                                mSelectedItemName = null;
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        } else {
            // Unselected rows reset the icon, alpha, color and ellipsis that the selected branch
            // may have set on this recycled holder.
            holder.iv_play.setSelected(false);
            holder.iv_play.setVisibility(View.GONE);
            holder.action_icon.setAlpha(.6f);
            holder.action_name.setTextColor(mContext.getResources().getColor(R.color.text_unselect));
            holder.action_name.setEllipsize(TextUtils.TruncateAt.END);
        }


        holder.itemView.setOnClickListener(v -> {
            // isSelect is captured at bind time, so tapping the row that is already selected does
            // nothing, and taps are ignored until a listener is set.
            if (mListener != null && !isSelect) {
                mSelectedItemName = actionItem.actionName;

                // Only a file already present is reported at once; otherwise the rebind below
                // starts the download, and onSuccess reports the click when it finishes.
                if (dyTemFolder.exists()) {
                    mListener.onActionClick(actionItem);
                }

                notifyDataSetChanged();

            }
        });

    }

    @Override
    public int getItemCount() {
        return mActionList.size();
    }


    /**
     * Views are looked up once per inflated row; iv_play is public, so code holding
     * getSelectViewHolder's result can reach it.
     */
    public static class TextViewHolder extends RecyclerView.ViewHolder {
        ImageView action_icon;
        TextView action_name;
        public ImageView iv_play;
        FrameLayout progress_layout;
        CircleProgressView progress_view;


        public TextViewHolder(View view) {
            super(view);
            action_name = (TextView) view.findViewById(R.id.action_name);
            action_icon = (ImageView) view.findViewById(R.id.action_icon);
            iv_play = (ImageView) view.findViewById(R.id.iv_play);
            progress_layout = view.findViewById(R.id.progress_layout);
            progress_view = view.findViewById(R.id.progress_view);
        }
    }
}
