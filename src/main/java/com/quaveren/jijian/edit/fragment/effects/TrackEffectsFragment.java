/*
 * Lets the user choose a video effect for the selected media track as a whole, editing the track's
 * first video effect or adding one to the track. initView reads that effect and loads the
 * categories and items on a network thread; the handler fills the tab and grid adapters on
 * REQUEST_FINISH. An item tap applies a cached file at once, or downloads and unzips it and
 * applies it through DOWNLOAD_FINISH. videoEffect and effectPath are shared by the highlighting,
 * applying and removal code. Effect times are relative to the track.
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
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXVideoEffect;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXResourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackEffectsFragment extends BaseFragment<OnActionClickListener>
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
     * Items per category name; replaced as a whole by the network thread's result.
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
     * Resource path of videoEffect, matched against item paths to choose the highlighted item;
     * null when the track has no effect.
     */
    private String effectPath;
    /**
     * Effect being edited: the track's first video effect, or the one applyEffect adds; null after
     * removal or a failed add.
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

    private static final int REQUEST_FINISH = 1001;
    private static final int DOWNLOAD_FINISH = 1002;


    /**
     * Created with no looper argument, so messages run on the looper of the thread that builds the
     * fragment; the network and download paths post here.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FINISH: {
                    // The first category in titleList is the default tab, and its list comes from
                    // itemArrayMap under the same name. With no category the panel stays empty.
                    if (titleList.isEmpty()) break;
                    List<ActionItem> effects = itemArrayMap.get(titleList.get(0));
                    titleAdapter.updateData(titleList);
                    titleAdapter.setSelectedPosition(0);
                    adapter.updateData(effects);
                    // Highlights the item whose file is the track's current effect, if any.
                    int checkIndex = getCheckIndex(effects);
                    if (checkIndex!= -1) {
                        adapter.setSelectedItemName(effects.get(checkIndex).actionName);
                    }
                } break;
                case DOWNLOAD_FINISH:{
                    // obj is the absolute path computed before downloading, the same path a cached
                    // tap would apply.
                    String absolutePath = (String) msg.obj;
                    applyEffect(absolutePath);
                } break;
            }
        }
    };

    @Override
    protected void initView() {
        // For example, an external "resource" folder at /x/resource gives /x/resource/effects.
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


        adapter = new EffectsAdapter(mActivity);
        adapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(adapter);
        GridLayoutManager manager = new GridLayoutManager(mActivity, 4);
        mItem1_recycler.setLayoutManager(manager);

        // The selected track must be an SXMediaTrack or the cast throws; only its first video
        // effect is edited, and any further ones are left untouched.
        SXMediaTrack mediaTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        List<SXVideoEffect> videoEffects = mediaTrack.getVideoEffects();
        if (videoEffects != null && videoEffects.size()>0) {
            videoEffect = videoEffects.get(0);
            if (videoEffect.getResource() != null)
                effectPath = videoEffect.getResource().getResourcePath();
        }


        // Loads the catalogue off the main thread; on IOException no message is sent and the panel
        // stays empty.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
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
        // With downloadPath /x/effects and a URL name a, the candidate path is /x/effects/a, which
        // is the form that applyEffect stores in effectPath.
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
        // Reports completion to the host by sending an ActionItem with id "effect_selected";
        // nothing happens without a listener.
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

        // An empty listener makes the root clickable, so taps on blank areas of the panel do not
        // reach views beneath it.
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
                // Removes the effect from the selected track by id and redraws the frame; clearing
                // both fields makes the next item tap add a new effect.
                if (videoEffect!=null){
                    SXMediaTrack mediaTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
                    mediaTrack.removeVideoEffect(videoEffect.getEffectId());
                    ActionManager.getInstance().getListener().updateCurrentFrame();
                    videoEffect = null;
                    effectPath = null;
                }
                // Clears the grid highlight even when there was no effect to remove.
                adapter.setSelectedItemName("");
            }
        });
    }

    @Override
    public void onActionClick(ActionItem item) {
        // "text" items are category tabs; any other actionType is an effect item and serves as its
        // download key.
        switch (item.actionType) {
            case "text":
                List<ActionItem> effects = itemArrayMap.get(item.actionName);
                adapter.updateData(effects);
                int checkIndex = getCheckIndex(effects);
                if (checkIndex!= -1) {
                    adapter.setSelectedItemName(effects.get(checkIndex).actionName);
                }
                break;

            default:
                // The path is fixed before any download, so both branches apply the same file
                // path.
                final File file = new File(downloadPath, OkHttpPool.getUrlName(item.actionType));
                final String path = file.getAbsolutePath();
                if (!file.exists()) {
                    OkHttpPool.download(item.actionType, downloadPath, new OkHttpPool.DownloadListener() {
                        @Override
                        public void onSuccess(File file) {
                            OkHttpPool.unZipFile(file, downloadPath, true);
                            // The result is routed through the handler so that applyEffect runs on
                            // the handler's thread.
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
     * Either swaps the resource of the effect being edited, keeping its timing and follow type, or
     * adds a new effect to the selected track.
     */
    private void applyEffect(String path) {
        if (videoEffect != null) {
            SXResource resource = new SXResource(SXResourceType.VideoEffect, path);
            videoEffect.setResource(resource);
        }else{
            SXMediaTrack mediaTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
            // Adds an effect of length 3.0 to the selected track; a null result means the track
            // refused it, and a toast is shown.
            videoEffect = mediaTrack.addVideoEffect(path, 3.0, 0);
            if (videoEffect != null) {
                // The follow type is set only on newly added effects; an effect that only gets a
                // new resource keeps whatever type it had.
                videoEffect.setEffectFollowType(SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS);
                ActionManager.getInstance().getListener().updateCurrentFrame();
            }else{
                ToastUtil.showToast(getContext(),"添加失败");
            }
        }
        if (videoEffect != null) {
            effectPath = path;
            EditActivity activity = (EditActivity) mActivity;
            // Effect times are relative to the track, so offset by the track start
            double start = TrackActionManager.getInstance().getCurrentSelectTrack().getStartTime()+videoEffect.getStartTime();
            activity.preview(start, start + videoEffect.getDuration());
        }
    }
}
