/*
 * Lets the user choose a video effect from downloadable categories, and either replaces the
 * resource of the timeline's selected effect or adds a new effect at the playhead. initView reads
 * the selected effect and then fetches the categories and their items on a network thread. The
 * handler fills the tab and grid adapters when it receives REQUEST_FINISH. Tapping an item applies
 * a cached file at once, or downloads and unzips it first and applies it through DOWNLOAD_FINISH.
 * videoEffect and effectPath are shared by the highlighting, applying and removal code, and always
 * change together.
 */
package com.quaveren.jijian.edit.fragment.effects;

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
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.EffectsAdapter;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXVideoEffect;
import com.quaveren.sxedit.types.SXResourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EffectsFragment extends BaseFragment<OnActionClickListener>
        implements OnActionClickListener {

    private RecyclerView mTitle_recycler;
    private RecyclerView mItem1_recycler;
    private ImageView iv_submit;
    private ImageView iv_cancel;
    /**
     * Category names, in tab order; passed to OkHttpPool.getDataList, and read by the handler only
     * after that call has returned.
     */
    private ArrayList<String> titleList = new ArrayList<>();
    /**
     * Items per category name; replaced as a whole by the network thread's result, so the initial
     * empty map is what the panel sees before loading finishes.
     */
    private HashMap<String, List<ActionItem>> itemArrayMap = new HashMap<>();
    private TitleAdapter titleAdapter;
    private EffectsAdapter adapter;
    /**
     * Folder where effect packages are downloaded and unzipped; each item's file is this folder
     * plus OkHttpPool.getUrlName(actionType).
     */
    private String downloadPath;
    /**
     * Resource path of videoEffect, matched against item file paths to pick the highlighted item;
     * null when there is no effect.
     */
    private String effectPath;
    /**
     * Effect being edited: the selected SXVideoEffect if there is one, else the one applyEffect
     * adds; reset to null by removal or a rejected add.
     */
    private SXVideoEffect videoEffect;

    @Override
    protected void initArguments(Bundle bundle) {
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_effect;
    }

    @Override
    protected void onLazyLoad() {
    }

    /**
     * Message codes for the handler: the catalogue has loaded, or a download has been unzipped and
     * can be applied.
     */
    private static final int REQUEST_FINISH = 1001;
    private static final int DOWNLOAD_FINISH = 1002;


    /**
     * Created with no looper argument, so it runs messages on the looper of the thread that builds
     * the fragment; both background paths post here instead of touching adapters or the timeline
     * directly.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FINISH: {
                    // itemArrayMap is keyed by the category names in titleList, and the first
                    // category is shown and selected by default. With no category the panel
                    // stays empty.
                    if (titleList.isEmpty()) break;
                    List<ActionItem> effects = itemArrayMap.get(titleList.get(0));
                    titleAdapter.updateData(titleList);
                    titleAdapter.setSelectedPosition(0);
                    adapter.updateData(effects);
                    // Highlights the item that matches the effect already selected on the
                    // timeline, if any.
                    int checkIndex = getCheckIndex(effects);
                    if (checkIndex!= -1) {
                        adapter.setSelectedItemName(effects.get(checkIndex).actionName);
                    }
                } break;
                case DOWNLOAD_FINISH:{
                    // obj is the absolute path computed from the item before the download began,
                    // so the applied path matches what a cached tap would use.
                    String absolutePath = (String) msg.obj;
                    applyEffect(absolutePath);
                } break;
            }
        }
    };

    @Override
    protected void initView() {
        // For example, if the external files folder for "resource" is /x/resource, packages go to
        // /x/resource/effects.
        downloadPath = getActivity().getExternalFilesDir("resource").getAbsolutePath()+"/effects";
        mTitle_recycler = mRootView.findViewById(R.id.title_recycler);
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        iv_submit = mRootView.findViewById(R.id.iv_submit);
        iv_cancel = mRootView.findViewById(R.id.iv_cancel);

        titleAdapter = new TitleAdapter(mActivity);
        titleAdapter.setActionClickListener(this);
        mTitle_recycler.setAdapter(titleAdapter);
        LinearLayoutManager linearManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        mTitle_recycler.setLayoutManager(linearManager);


        // Only a selected SXVideoEffect is edited in place; any other kind of selected effect
        // leaves videoEffect null, so picking an item adds a new effect.
        SXEffect currentSelectEffect = TrackActionManager.getInstance().getCurrentSelectEffect();
        if (currentSelectEffect != null && currentSelectEffect instanceof SXVideoEffect) {
            videoEffect = (SXVideoEffect) currentSelectEffect;
            if (videoEffect.getResource() != null)
                effectPath = videoEffect.getResource().getResourcePath();
        }

        adapter = new EffectsAdapter(mActivity);
        adapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(adapter);
        GridLayoutManager manager = new GridLayoutManager(mActivity, 4);
        mItem1_recycler.setLayoutManager(manager);

        // Loads the catalogue off the main thread; on IOException no message is sent, so the tabs
        // and grid stay empty.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The map is replaced and titleList filled before REQUEST_FINISH is sent, so
                    // the handler sees both.
                    itemArrayMap = OkHttpPool.getDataList(7,titleList,false,false);
                    handler.sendEmptyMessage(REQUEST_FINISH);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Position of the item whose downloaded file is the current effect, or -1
    private int getCheckIndex(List<ActionItem> effects){
        // Compares paths built the same way applyEffect receives them: with downloadPath
        // /x/effects and a URL name a, the candidate is /x/effects/a.
        for (int i = 0; i < effects.size(); i++) {
            File file = new File(downloadPath, OkHttpPool.getUrlName(effects.get(i).actionType));
            if (file.getPath().equals(effectPath)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void initListener() {
        // Reports completion to the host by sending a new ActionItem with id "effect_selected";
        // nothing happens if no listener is attached.
        iv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    ActionItem actionItem = new ActionItem("完成", R.drawable.icon_wancheng);
                    actionItem.id = "effect_selected";
                    listener.onActionClick(actionItem);
                }
            }
        });
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showToast(getContext(), "取消特效");
            }
        });

        // An empty listener makes the root clickable, so taps on blank parts of the panel are
        // consumed here and do not reach views beneath it.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Opens the host activity's video fragment with a fixed video address; this assumes the
        // host is an EditActivity.
        mRootView.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity activity = (EditActivity) getActivity();
                activity.showVideoFragment("https://static.video-sdk.example/2021/04/15/16/34/剪辑SDK——视频特效.mp4");
            }
        });

        mRootView.findViewById(R.id.remove_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drops the effect from the track manager, then from the main track, then clears
                // the selection; nulling both fields makes the next item tap add a new effect.
                if (videoEffect!=null){
                    TrackActionManager.getInstance().removeEffect(videoEffect);
                    ActionManager.getInstance().getListener().removeMainTrackEffect(videoEffect);
                    TrackActionManager.getInstance().cancelSelectEffectByClick();
                    videoEffect = null;
                    effectPath = null;
                }

            }
        });
    }

    @Override
    public void onActionClick(ActionItem item) {
        // "text" items come from the tab adapter and switch categories; any other actionType is an
        // effect item and serves as its download key.
        switch (item.actionType) {
            case "text":
                // A tab's actionName is its category name, the same key that itemArrayMap uses.
                List<ActionItem> effects = itemArrayMap.get(item.actionName);
                adapter.updateData(effects);
                int checkIndex = getCheckIndex(effects);
                if (checkIndex!= -1) {
                    adapter.setSelectedItemName(effects.get(checkIndex).actionName);
                }
                break;

            default:
                // The target path is fixed before any download, so the cached branch and the
                // download callback both apply the same path.
                final File file = new File(downloadPath, OkHttpPool.getUrlName(item.actionType));
                final String path = file.getAbsolutePath();
                if (!file.exists()) {
                    OkHttpPool.download(item.actionType, downloadPath, new OkHttpPool.DownloadListener() {
                        @Override
                        public void onSuccess(File file) {
                            OkHttpPool.unZipFile(file, downloadPath, true);
                            // The result is routed through the handler so that applyEffect and its
                            // UI work run on the handler's thread.
                            Message finishMessage = handler.obtainMessage();
                            finishMessage.what = DOWNLOAD_FINISH;
                            finishMessage.obj = path;
                            handler.sendMessage(finishMessage);
                        }

                        @Override
                        public void onFail(Exception ex) {

                        }


                        @Override
                        public void onProgress(int percent) {

                        }
                    });
                } else {
                    applyEffect(path);
                }
        }
    }

    /**
     * Either swaps the resource of the effect being edited, keeping its timing, or adds a new
     * effect at the playhead and registers it with the track manager.
     */
    private void applyEffect(String path) {
        if (videoEffect != null) {
            SXResource resource = new SXResource(SXResourceType.VideoEffect, path);
            videoEffect.setResource(resource);
        }else{
            double currentTime = ActionManager.getInstance().getListener().getCurrentTime();
            // The playhead time is read before the add, and the new effect of length 3.0 is then
            // moved to start there.
            videoEffect = ActionManager.getInstance().getListener().getMainTrack().addVideoEffect(path, 3.0, 0);
            if (videoEffect != null) {
                videoEffect.setStartTime(currentTime);
                // If the track manager refuses the effect, it is taken off the main track again
                // and videoEffect is cleared, so the final block skips preview.
                if (TrackActionManager.getInstance().canBeAddEffect(videoEffect)) {
                    TrackActionManager.getInstance().addEffect(videoEffect);
                    TrackActionManager.getInstance().onEffectSelect(videoEffect,false);
                    ActionManager.getInstance().getListener().updateCurrentFrame();
                }else{
                    ActionManager.getInstance().getListener().removeMainTrackEffect(videoEffect);
                    videoEffect = null;
                    ToastUtil.showToast(getContext(), "已经超出最大层级，不能在当前位置添加");
                }

            }
        }
        // Previews the effect's span, for example start 5.0 and duration 3.0 give a preview from
        // 5.0 to 8.0.
        if (videoEffect != null) {
            effectPath = path;
            EditActivity activity = (EditActivity) mActivity;
            activity.preview(videoEffect.getStartTime(), videoEffect.getStartTime() + videoEffect.getDuration());
        }
    }
}
