/*
 * Panel for adding a timed filter effect to the main track and setting its strength. When it
 * opens, it picks up the effect currently selected in TrackActionManager. It then loads category
 * names and filter items on a network thread and posts the result to a Handler, which fills two
 * horizontal lists. Choosing an item downloads and unzips its resource if the file is missing,
 * then hands it to filter(), which either swaps the resource of the held effect or creates a new
 * one at the playhead. The fields effect and effectPath are shared by the slider, list
 * highlighting and removal, and every change ends with a preview refresh.
 */
package com.quaveren.jijian.edit.fragment.filter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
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
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxedit.SXFilterEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.types.SXResourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterFragment extends BaseFragment implements OnActionClickListener {
    /**
     * Handler message codes: the list data has loaded, or a filter resource has been downloaded
     * and unzipped.
     */
    private static final int REQUEST_FINISH = 1001;
    private static final int DOWNLOAD_FINISH = 1002;
    private RecyclerView mItem1_recycler;
    private RecyclerView titleRecycler;
    private TitleAdapter titleAdapter;
    private FilterAdapter adapter;
    private SeekBar mSeekBar;
    private TextView textViewSeekBar;
    private SXFilterEffect effect;
    private ArrayList<String> titleList=new ArrayList<>();
    /**
     * Maps each category name to its filter items; the background load replaces the whole map.
     */
    private HashMap<String, List<ActionItem>> itemArrayMap=new HashMap<>();
    private String downloadPath; //特效下载路径
    private View seekbarGroup;
    private String effectPath;//特效资源路径

    public static FilterFragment getInstance() {
        FilterFragment fragment = new FilterFragment();
        return fragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_filter;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected void initView() {
        // Filter resources live under the app's external files dir in resource/filter.
        // getCheckIndex and onActionClick rebuild paths from this base, so it must match the path
        // stored in the effect's resource for highlighting to work.
        downloadPath = getActivity().getExternalFilesDir("resource").getAbsolutePath() + "/filter";
        seekbarGroup = findViewById(R.id.group_seekbar);
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        titleRecycler = mRootView.findViewById(R.id.title_recycler);
        textViewSeekBar = mRootView.findViewById(R.id.tv_seekbar_mid);
        showItem();
        // Returning true consumes touches on the panel itself, so they do not reach views
        // underneath.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the effect, so the setProgress calls made in initView and
                // filter() do not feed back here. Progress 0–100 becomes alpha 0.0–1.0, e.g. 40 →
                // 0.4.
                if (fromUser) {
                    updateFilterAlpha(progress/100f);
                    textViewSeekBar.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // An effect already selected on the timeline is edited in place rather than a new one
        // being added. The slider starts at its alpha, truncated by the int cast, e.g. 0.757 → 75.
        effect = (SXFilterEffect) TrackActionManager.getInstance().getCurrentSelectEffect();
        if(effect != null && effect.getResource() != null) {
            effectPath = effect.getResource().getResourcePath();
            seekbarGroup.setVisibility(View.VISIBLE);
            float alpha = effect.getAlpha();
            mSeekBar.setProgress((int) (alpha * 100));
            textViewSeekBar.setText(((int) (effect.getAlpha() * 100)) + "");
        }
        //加载数据列表
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // titleList is passed in here and is read afterwards as the list of category
                    // names. On IOException no message is posted, so both lists stay empty.
                    itemArrayMap = OkHttpPool.getDataList(14, titleList, false, false);
                    handler.sendEmptyMessage(REQUEST_FINISH);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Returns the index of the item whose rebuilt path (download base plus the name derived from
     * its actionType) equals effectPath, so the applied filter can be highlighted. For example, a
     * match on the third item returns 2; no match, or no effect path, returns -1.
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
        findViewById(R.id.iv_submit).setOnClickListener(v -> TrackActionManager.getInstance().hideDetailFragment());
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
    public void onActionClick(ActionItem item) {
        // Items with actionType "text" are categories, and their actionName is the key into
        // itemArrayMap. Any other actionType is used as the resource identifier of a filter item.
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
                // The local path is computed before the download, so the same string reaches
                // filter() and later matches in getCheckIndex.
                File file = new File(downloadPath,OkHttpPool.getUrlName(item.actionType));
                String filterPath = file.getAbsolutePath();
                if(!file.exists()) {
                    OkHttpPool.download(item.actionType, downloadPath, new OkHttpPool.DownloadListener() {
                        @Override
                        public void onSuccess(File file) {
                            //解压
                            OkHttpPool.unZipFile(file, downloadPath, true);
                            // The path goes through the Handler instead of calling filter() here,
                            // so filter() runs on the Handler's thread rather than in the download
                            // callback. A failed download leaves the panel unchanged.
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
     * Clears the list highlight even when there is no effect. If an effect exists, it is detached
     * from both the main track and TrackActionManager, its path is forgotten, the preview is
     * refreshed and the slider is hidden.
     */
    private void removeFilter() {
        adapter.setSelectedItemName("");
        if(effect!=null){
            ActionManager.getInstance().getListener().getMainTrack().removeFilter(effect.getEffectId());
            TrackActionManager.getInstance().removeEffect(effect);
            effect = null;
            effectPath = null;
            ActionManager.getInstance().getListener().updateCurrentFrame();
            seekbarGroup.setVisibility(View.GONE);
        }
    }
    /**
     * With an effect held, only its resource is replaced, so its timing and alpha stay as they
     * are. Otherwise a new effect is created on the main track, starting at the current playhead
     * time.
     */
    private void filter(String filterPath) {

        double currentTime = ActionManager.getInstance().getListener().getCurrentTime();
        SXMediaTrack mainTrack = ActionManager.getInstance().getListener().getMainTrack();

        if (effect != null) {
            SXResource resource = new SXResource(SXResourceType.Filter, filterPath);
            effect.setResource(resource);
        } else {
            effect = (SXFilterEffect) mainTrack.addFilter(filterPath, 3, 0);
            if (effect != null) {
                effect.setStartTime(currentTime);
                //添加成功
                if(TrackActionManager.getInstance().canBeAddEffect(effect)) {
                    TrackActionManager.getInstance().addEffect(effect);
                    TrackActionManager.getInstance().onEffectSelect(effect, false);
                }else {
                    //添加失败，超出最大层级
                    mainTrack.removeFilter(effect.getEffectId());
                    effect = null;
                    ToastUtil.showToast(getContext(),"已经超出最大层级，不能在当前位置添加");
                }
            }
        }
        // The slider shows the effect's current alpha rather than being reset, and the slider
        // group is shown only while an effect exists.
        if(effect != null) {
            effectPath = filterPath;
            mSeekBar.setProgress((int) (effect.getAlpha() * 100));
            textViewSeekBar.setText(((int) (effect.getAlpha() * 100)) + "");
            seekbarGroup.setVisibility(View.VISIBLE);
        }else {
            seekbarGroup.setVisibility(View.GONE);
        }

        //更新当前预览画面
        ActionManager.getInstance().getListener().updateCurrentFrame();

    }

    /**
     * Sets the held effect's opacity and redraws the current frame, so the change shows at once.
     */
    private void updateFilterAlpha(float alpha) {
        effect.setAlpha(alpha);
        ActionManager.getInstance().getListener().updateCurrentFrame();
    }

    @Override
    protected void onLazyLoad() {

    }

    /**
     * Both lists scroll horizontally and send clicks to onActionClick. The title list starts with
     * the still-empty titleList and is refreshed when loading finishes.
     */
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
    /**
     * Bound to the Looper of the thread that creates the fragment. It runs list updates and
     * filter() outside the network and download callbacks.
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
                    // Restores the highlight for an effect that was opened from the timeline.
                    int index = getCheckIndex(actionItems);
                    if(index != -1) {
                        adapter.setSelectedItemName(actionItems.get(index).actionName);
                    }
                    break;
                }
                case DOWNLOAD_FINISH: {
                    String filterPath = (String) msg.obj;
                    filter(filterPath);
                }
            }
        }
    };
}
