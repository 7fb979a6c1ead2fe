/*
 * Shows sticker categories and items fetched from the network and adds the chosen sticker as a new
 * track. initView starts the fetch on a network thread; the Handler then fills the tabs and shows
 * the first category's items. A tab click swaps the item grid to that category's list from
 * itemArrayMap. An item click uses the unpacked sticker if it is already under downloadPath, and
 * otherwise downloads and unzips it first. In both cases the sticker reaches addSticker, which
 * runs on the Handler's thread after a download.
 */
package com.quaveren.jijian.edit.fragment.sticker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.adapter.StickerAdapter;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.listener.OnFragmentActionListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxedit.SXStickerTrack;
import com.quaveren.sxedit.SXTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StickerFragment extends BaseFragment<OnActionClickListener> implements OnActionClickListener, OnFragmentActionListener {

    private RecyclerView mTitle_recycler, mItem1_recycler;
    private ImageView iv_submit;
    private TitleAdapter titleAdapter;
    private ArrayList<String> titleList;
    private StickerAdapter adapter;
    /**
     * Maps each category name to its items; it is replaced in one step when the fetch completes,
     * and a tab click reads it.
     */
    private HashMap<String, List<ActionItem>> itemArrayMap = new HashMap<>();
    private String downloadPath;
    private final static int REQUEST_FINISH = 1001;
    private final static int DOWNLOAD_FINISH = 1002;

    @Override
    protected void initView() {
        // Stickers are cached under the app's external "resource/sticker" directory and found
        // there again on later clicks.
        downloadPath = getActivity().getExternalFilesDir("resource").getAbsolutePath() + "/sticker";

        mTitle_recycler = mRootView.findViewById(R.id.title_recycler);
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        iv_submit = mRootView.findViewById(R.id.iv_submit);

        titleList = new ArrayList<>();

        titleAdapter = new TitleAdapter(mActivity);
        titleAdapter.setActionClickListener(this);
        mTitle_recycler.setAdapter(titleAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        mTitle_recycler.setLayoutManager(layoutManager);

        adapter = new StickerAdapter(mActivity);
        adapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(adapter);

        // Sticker items are laid out in a grid four columns wide.
        GridLayoutManager layoutManager1 = new GridLayoutManager(mActivity, 4);
        mItem1_recycler.setLayoutManager(layoutManager1);

        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The category data is fetched with argument 13 and two false flags. titleList
                    // is handed in, and handleMessage reads it afterwards as the ordered category
                    // names.
                    itemArrayMap = OkHttpPool.getDataList(13, titleList, false, false);
                    // UI work is done in handleMessage rather than on this background thread.
                    handler.sendEmptyMessage(REQUEST_FINISH);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed fetch leaves the tabs and grid empty and shows a toast on the
                    // Handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(mActivity, "网络异常，贴纸加载失败");
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void initListener() {
        iv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    ActionItem item = new ActionItem("完成", R.drawable.icon_wancheng);
                    item.id = "sticker_selected";
                    listener.onActionClick(item);
                }
            }
        });

        // 消耗空白区域触屏事件
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    @Override
    public void onActionClick(ActionItem item) {
        switch (item.actionType) {
            case "text":
                // A tab click shows the stored list for that category name; the name comes from
                // the same titleList that keys the map.
                adapter.updateData(itemArrayMap.get(item.actionName));
                break;
            default:
                // For items, actionType holds the download address; the local name derived from it
                // decides whether the sticker is already cached.
                File file = new File(downloadPath, OkHttpPool.getUrlName(item.actionType));
                // The path is fixed before downloading, so the add after unzipping uses the same
                // path the cache check looked at.
                String stickerPath = file.getAbsolutePath();
                if (!file.exists()) {
                    OkHttpPool.download(item.actionType, downloadPath, new OkHttpPool.DownloadListener() {

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onSuccess(File downloadFile) {
                            // The archive is unzipped into downloadPath, and the sticker is then
                            // added through the Handler rather than from this callback.
                            OkHttpPool.unZipFile(downloadFile, downloadPath, true);
                            Message message = handler.obtainMessage();
                            message.what = DOWNLOAD_FINISH;
                            message.obj = stickerPath;
                            handler.sendMessage(message);
                        }

                        @Override
                        public void onFail(Exception e) {
                            // A failed download only shows a toast, and no track is added.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(mActivity, "贴纸下载失败");
                                }
                            });
                        }
                    });
                } else {
                    // A cached sticker is added at once, with no download.
                    addSticker(stickerPath);
                }
                break;
        }
    }

    /**
     * Runs the results of the fetch and downloads on the Handler's own thread, where views and
     * tracks are changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FINISH:
                    titleAdapter.updateData(titleList);
                    // The first category is selected by default. With no category the item list
                    // stays empty.
                    if (titleList.isEmpty()) break;
                    titleAdapter.setSelectedPosition(0);
                    adapter.updateData(itemArrayMap.get(titleList.get(0)));
                    break;
                case DOWNLOAD_FINISH:
                    // The path travels in msg.obj, as set in onSuccess.
                    String stickerPath = (String) msg.obj;
                    addSticker(stickerPath);
                    break;
            }
        }
    };

    private void addSticker(String path) {
        // A null track means the sticker couldn't be added; the toast gives a track layer limit as
        // the reason.
        SXStickerTrack track = ActionManager.getInstance().getListener().addStickerTrack(path);
        if (track != null) {
            // After a successful add, the preview frame is refreshed, the text and sticker track
            // groups are registered with TrackActionManager using 2, and the new track is selected
            // with fromUser false.
            ActionManager.getInstance().getListener().updateCurrentFrame();
            TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getTextStickerGroups(), 2);
            TrackActionManager.getInstance().onTrackSelect(track, false);
        } else {
            ToastUtil.showToast(getContext(), "轨道层级超过限制，添加失败");
        }

    }

    @Override
    public void onTrackSelect(SXTrack track, boolean fromUser) {
        // A selection that doesn't come from the user, such as the one addSticker makes, hides the
        // detail fragment.
        if (!fromUser) {
            TrackActionManager.getInstance().hideDetailFragment();
        }
    }

    @Override
    public void onTrackRemove(SXTrack track) {

    }

    @Override
    protected void initArguments(Bundle arguments) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_sticker;
    }

    @Override
    protected void onLazyLoad() {

    }
}
