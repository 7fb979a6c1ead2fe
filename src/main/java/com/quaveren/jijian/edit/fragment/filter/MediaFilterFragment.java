/*
 * Panel for the filter attached to one selected media clip, as opposed to a timed effect on the
 * main track. It takes the clip from TrackActionManager and edits the clip's first filter, then
 * loads filter categories on a network thread and posts them to a Handler that fills the lists.
 * Picking an item downloads and unzips it if needed; filter() then swaps the resource of the held
 * effect or adds a new one to the clip. The slider sets the effect's alpha, and the apply-all
 * button passes it on to every media track. Each change refreshes the preview frame.
 */
package com.quaveren.jijian.edit.fragment.filter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.FilterAdapter;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxedit.SXFilterEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXResourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the click listener for the submit and apply-all buttons, which onClick tells apart
 * by view id.
 */
public class MediaFilterFragment extends BaseFragment implements OnActionClickListener, View.OnClickListener {
    private static final int REQUEST_FINISH = 1001;
    private static final int DOWNLOAD_FINISH = 1002;
    private RecyclerView mItem1_recycler;
    private RecyclerView titleRecycler;
    private TitleAdapter titleAdapter;
    private FilterAdapter adapter;
    private SeekBar mSeekBar;
    private TextView textViewSeekBar;
    private SXFilterEffect effect;
    /**
     * The media clip being edited; it is set once in initView and used for adding and removing
     * filters.
     */
    private SXMediaTrack track;
    private ArrayList<String> titleList=new ArrayList<>();
    private HashMap<String, List<ActionItem>> itemArrayMap=new HashMap<>();
    private String downloadPath; //特效下载路径
    private View seekbarGroup;
    private String effectPath;//特效资源路径


    @Override
    protected int initRootView() {
        return R.layout.fragment_media_filter;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected void initView() {
        // Same resource/filter base as the main-track panel, so a resource downloaded in either
        // panel is found by the existing-file check in the other.
        downloadPath = getActivity().getExternalFilesDir("resource").getAbsolutePath() + "/filter";
        seekbarGroup = findViewById(R.id.group_seekbar);
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        titleRecycler = mRootView.findViewById(R.id.title_recycler);
        showItem();
        findViewById(R.id.tv_applyall).setOnClickListener(this);
        findViewById(R.id.iv_submit).setOnClickListener(this);
        textViewSeekBar = mRootView.findViewById(R.id.tv_seekbar_mid);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        // A max of 100 lets progress map directly to percent alpha.
        mSeekBar.setMax(100);
        // The current selection is cast to a media track. Only the first of its filters is edited;
        // any other filters are left as they are.
        track = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        List<SXFilterEffect> filters = track.getFilters();
        if(filters != null && filters.size() > 0) {
            effect = filters.get(0);
        }
        // The slider group shows whenever a filter exists, but effectPath and the slider value are
        // set only when that filter has a resource.
        seekbarGroup.setVisibility(effect == null ? View.GONE : View.VISIBLE);
        if(effect != null && effect.getResource() != null) {
            effectPath = effect.getResource().getResourcePath();
            mSeekBar.setProgress((int) (effect.getAlpha() * 100));
            textViewSeekBar.setText(((int) (effect.getAlpha() * 100)) + "");
        }
        //加载数据列表
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // titleList is filled through this call and read by the Handler as category
                    // names. On IOException nothing is posted, so both lists stay empty.
                    itemArrayMap = OkHttpPool.getDataList(14, titleList, false, false);
                    handler.sendEmptyMessage(REQUEST_FINISH);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Returns the index of the item whose rebuilt download path equals effectPath, e.g. 0 for a
     * match on the first item, or -1 if there is no match, which leaves nothing highlighted.
     */
    private int getCheckIndex(List<ActionItem> items) {
        for(int i = 0; i < items.size(); i++) {
            if(new File(downloadPath,OkHttpPool.getUrlName(items.get(i).actionType)).getPath().equals(effectPath)) {
                return i;
            }
        }
        return -1;
    }
    @Override
    protected void initListener() {
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic progress changes and does nothing until a filter exists.
                // For example, dragging to 60 sets alpha 0.6 and redraws the frame.
                if (fromUser) {
                    if(effect != null) {
                        effect.setAlpha(progress / 100f);
                        ActionManager.getInstance().getListener().updateCurrentFrame();
                        textViewSeekBar.setText(progress + "");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mRootView.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //加载视频页面
                EditActivity editActivity = (EditActivity) getActivity();
                editActivity.showVideoFragment("https://static.example/2021/04/15/16/34/剪辑SDK——滤镜.mp4");
            }
        });
        mRootView.findViewById(R.id.remove_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFilter();
            }
        });
    }

    @Override
    protected void onLazyLoad() {

    }
    @Override
    public void onActionClick(ActionItem item) {
        // "text" items are categories keyed by actionName in itemArrayMap; any other actionType
        // identifies a filter resource to fetch or apply.
        switch (item.actionType) {
            case "text":
                List<ActionItem> actionItems = itemArrayMap.get(item.actionName);
                adapter.updateData(actionItems);
                adapter.setTitleName(item.actionName);
                int index = getCheckIndex(actionItems);
                if(index != -1) {
                    adapter.setSelectedItemName(actionItems.get(index).actionName);
                }
                break;
            default: {
                File file = new File(downloadPath,OkHttpPool.getUrlName(item.actionType));
                String filterPath = file.getAbsolutePath();
                // A file already on disk is applied directly. Otherwise it is downloaded into the
                // base folder, unzipped there, and applied later through the Handler.
                if(!file.exists()) {
                    OkHttpPool.download(item.actionType, downloadPath, new OkHttpPool.DownloadListener() {
                        @Override
                        public void onSuccess(File file) {
                            //解压
                            OkHttpPool.unZipFile(file, downloadPath, true);
                            Message msg = handler.obtainMessage();
                            msg.what = DOWNLOAD_FINISH;
                            msg.obj = filterPath;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFail(Exception e) {

                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    });
                }else {
                    filter(filterPath);
                }
            }
        }

    }

    /**
     * An empty or null path removes the filter. Otherwise effectPath is set first, then the held
     * effect gets the new resource, or a new filter is added to the clip with follow type
     * FOLLOW_WHOLE_PROCESS.
     */
    private void filter(String filterPath) {
        if(TextUtils.isEmpty(filterPath)) {
            removeFilter();
        }else {
            effectPath = filterPath;
            if (effect != null) {
                SXResource resource = new SXResource(SXResourceType.Filter, filterPath);
                effect.setResource(resource);
            } else {
                effect = (SXFilterEffect) track.addFilter(filterPath, 3, 0);
                if (effect != null) {
                    effect.setEffectFollowType(SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS);
                }
            }
        }

        // The slider shows the effect's current alpha instead of being reset, e.g. 0.5 → 50.
        if(effect != null) {
            mSeekBar.setProgress((int) (effect.getAlpha() * 100));
            textViewSeekBar.setText(((int) (effect.getAlpha() * 100)) + "");
        }
        // Visibility follows the path rather than the effect: only the empty string hides the
        // group.
        seekbarGroup.setVisibility("".equals(filterPath) ? View.GONE : View.VISIBLE);
        //更新当前预览画面
        ActionManager.getInstance().getListener().updateCurrentFrame();
    }
    /**
     * Unlike the main-track panel, only the clip is changed here. effectPath is cleared even when
     * no filter exists, so no item stays highlighted.
     */
    private void removeFilter() {
        adapter.setSelectedItemName("");
        effectPath = null;
        if (effect != null) {
            track.removeFilter(effect.getEffectId());
            effect = null;
            ActionManager.getInstance().getListener().updateCurrentFrame();
            seekbarGroup.setVisibility(View.GONE);
        }
    }
    private void showItem() {
        adapter = new FilterAdapter(mActivity);
        adapter.setActionClickListener(this);
        titleAdapter = new TitleAdapter(mActivity);
        titleAdapter.updateData(titleList);
        titleAdapter.setActionClickListener(this);

        mItem1_recycler.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mItem1_recycler.setLayoutManager(layoutManager);

        titleRecycler.setAdapter(titleAdapter);
        LinearLayoutManager titleManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        titleRecycler.setLayoutManager(titleManager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_submit:
                TrackActionManager.getInstance().hideDetailFragment();
                break;
            case R.id.tv_applyall: {
                applyToAll();
                break;
            }
        }
    }

    /**
     * Does nothing without a filter. Otherwise the listener receives this effect to apply to every
     * media track, and the preview is redrawn.
     */
    private void applyToAll() {
        if(effect == null) return;
        ActionManager.getInstance().getListener().applyFilterToAllMediaTrack(effect);
        ActionManager.getInstance().getListener().updateCurrentFrame();
    }

    /**
     * Bound to the Looper of the thread that creates the fragment. List updates and filter() run
     * here, outside the network and download callbacks.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FINISH: {
                    titleAdapter.updateData(titleList);
                    // The first category is shown by default. With no category the item list
                    // stays empty.
                    if (titleList.isEmpty()) break;
                    List<ActionItem> actionItems = itemArrayMap.get(titleList.get(0));
                    adapter.updateData(actionItems);
                    adapter.setTitleName(titleList.get(0));
                    int index = getCheckIndex(actionItems);
                    if(index != -1) {
                        adapter.setSelectedItemName(actionItems.get(index).actionName);
                    }
                    break;
                }
                case DOWNLOAD_FINISH: {
                    // Paths of finished downloads arrive here, so filter() runs on the Handler's
                    // thread.
                    String filterPath = (String) msg.obj;
                    filter(filterPath);
                }
            }
        }
    };
}
