/*
 * Shows the camera's filter panel, with a horizontal row of category titles above a horizontal row
 * of filters from the selected category. Both rows are filled once, off the main thread, from
 * OkHttpPool.getDataList. That call returns a map from title to items and also fills the title
 * list. The host CameraActivity's filterCategory and filter fields choose the first category shown
 * and the filter that is highlighted. Tapping a filter unpacks its resource if needed, applies it
 * through the activity and writes those two fields back, so reopening the panel restores the
 * choice.
 */
package com.quaveren.jijian.camera.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.camera.CameraActivity;
import com.quaveren.jijian.edit.adapter.FilterAdapter;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Both adapters send their clicks to this one onActionClick, which tells titles from filters only
 * by the item's actionType.
 */
public class CameraFilterFragment extends BaseFragment implements OnActionClickListener, View.OnClickListener {

    private RecyclerView recyclerViewFilter;
    private RecyclerView recyclerViewFilterTitle;
    /**
     * Maps a category title to its filter items. The background load replaces it as a whole, and
     * it stays empty until that load succeeds.
     */
    private HashMap<String, List<ActionItem>> filterArrayMap = new HashMap<>();
    private TitleAdapter titleAdapter;
    private FilterAdapter filterAdapter;
    /**
     * The host activity, cast once in initView. It holds the applied filter name and category,
     * which outlive this fragment.
     */
    private CameraActivity cameraActivity;
    private SeekBar seekBar;
    private TextView tvSeekBar;
    private Group seekBarGroup;

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_camera_filter;
    }

    @Override
    protected void initView() {
        cameraActivity = (CameraActivity) mActivity;
        recyclerViewFilter = mRootView.findViewById(R.id.recycler_filter);
        recyclerViewFilterTitle = mRootView.findViewById(R.id.recycler_filter_title);
        seekBarGroup = mRootView.findViewById(R.id.seekbar_group);
        seekBar = mRootView.findViewById(R.id.seek_bar_filter);
        tvSeekBar = mRootView.findViewById(R.id.seek_bar_text_filter);

        //滤镜列表的标题
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        recyclerViewFilterTitle.setLayoutManager(mLayoutManager);
        titleAdapter = new TitleAdapter(mActivity);
        recyclerViewFilterTitle.setAdapter(titleAdapter);
        titleAdapter.setActionClickListener(this);

        //滤镜列表
        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        recyclerViewFilter.setLayoutManager(mLayoutManager2);
        filterAdapter = new FilterAdapter(mActivity);
        recyclerViewFilter.setAdapter(filterAdapter);
        filterAdapter.setActionClickListener(this);

        // Called only after both adapters exist, because the load's UI-thread callback writes into
        // both of them.
        setUpFilterRecycler();
    }

    /**
     * 设置滤镜化妆片列表
     */
    private void setUpFilterRecycler() {
        // getDataList fills this as a second output beside the map it returns. Its entries are
        // then used as keys into that map.
        final ArrayList<String> titleList = new ArrayList<>();
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // Runs on the network executor because the call blocks. An exception from it skips
                // to the failure toast and leaves both lists empty.
                filterArrayMap = OkHttpPool.getDataList(5, titleList, false, false);
                mActivity.runOnUiThread(() -> {
                    titleAdapter.updateData(titleList);
                    // With no category the filter list stays empty.
                    if (titleList.isEmpty()) return;
                    // Defaults to the first title. For example, titles [Warm, Film, Mono] with
                    // filterCategory "Film" select 1, while a null or unmatched category keeps 0.
                    int selected = 0;
                    if (((CameraActivity) mActivity).filterCategory != null) {
                        for (int i = 0; i < titleList.size(); i++) {
                            if (((CameraActivity) mActivity).filterCategory.equals(titleList.get(i))) {
                                selected = i;
                                break;
                            }
                        }
                    }
                    titleAdapter.setSelectedPosition(selected);
                    filterAdapter.updateData(filterArrayMap.get(titleList.get(selected)));
                    filterAdapter.setTitleName(titleList.get(selected));
                    // Highlights the filter already applied in the activity, if it is among this
                    // category's items.
                    filterAdapter.setSelectedItemName(((CameraActivity) mActivity).filter);
                });
            } catch (Exception e) {
                e.printStackTrace();
                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "滤镜加载失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * 绑定点击事件
     */
    @Override
    protected void initListener() {
        // The panel background and the finish button both hide the panel through the activity, and
        // the remove button clears the filter.
        findViewById(R.id.fragment_camera_filter).setOnClickListener(this);
        findViewById(R.id.camera_filter_finish).setOnClickListener(this);
        findViewById(R.id.remove_filter).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean flag) {
                // Only user drags change the filter strength; for example, 45 becomes alpha 0.45.
                // The setProgress(100) called after applying a filter only updates the label.
                if (flag) {
                    //更新透明度
                    ((CameraActivity) mActivity).setFilterAlpha(i / 100.0f);
                }
                tvSeekBar.setText(i + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onActionClick(ActionItem item) {
        // The default label comes first, but Java still matches "text" by value. Every other
        // actionType is a filter and takes the default branch, whose break keeps it out of the
        // "text" case.
        switch (item.actionType) {
            default:
                // Filter resources live in a cameraFilter folder of the app's external files, and
                // getUrlName gives the file name to look for there.
                String absolutePath = mActivity.getExternalFilesDir("resource").getAbsolutePath() + "/cameraFilter";
                String name = OkHttpPool.getUrlName(item.actionType);
                File file = new File(absolutePath, name);
                if (!file.exists()) {
                    // The file is not there, so it is downloaded into the same folder. onSuccess
                    // posts its view changes with runOnUiThread, so the callback's thread does not
                    // matter for them.
                    OkHttpPool.download(item.actionType, absolutePath, new OkHttpPool.DownloadListener() {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onSuccess(File file) {
                            // Unpacks the download into the folder the existence check searches,
                            // then applies the filter the same way the cached branch does.
                            OkHttpPool.unZipFile(file, absolutePath, true);
                            cameraActivity.setCameraFilter(item.actionType);
                            cameraActivity.filter = item.actionName;
                            // Stores the category shown in the title row, which
                            // setUpFilterRecycler uses to preselect it on the next load.
                            cameraActivity.filterCategory = titleAdapter.getCurrentTitle();
                            mActivity.runOnUiThread(() -> {
                                seekBarGroup.setVisibility(View.VISIBLE);
                                // Each newly applied filter starts at full strength. This is not a
                                // user change, so setFilterAlpha is not called.
                                seekBar.setProgress(100);
                            });
                        }

                        @Override
                        public void onFail(Exception e) {

                        }
                    });
                } else {
                    cameraActivity.setCameraFilter(item.actionType);
                    cameraActivity.filter = item.actionName;
                    cameraActivity.filterCategory = titleAdapter.getCurrentTitle();
                    mActivity.runOnUiThread(() -> {
                        seekBarGroup.setVisibility(View.VISIBLE);
                        seekBar.setProgress(100);
                    });
                }
                break;
            case "text":
                //更新滤镜列表
                filterAdapter.updateData(filterArrayMap.get(item.actionName));
                filterAdapter.setTitleName(item.actionName);
                filterAdapter.setSelectedItemName(((CameraActivity) mActivity).filter);
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.remove_filter:
                cameraActivity.removeCameraFilter();
                // An empty name clears the highlight, and the strength bar hides because no filter
                // is left to adjust.
                filterAdapter.setSelectedItemName("");
                seekBarGroup.setVisibility(View.GONE);
                break;
            case R.id.camera_filter_finish:
            case R.id.fragment_camera_filter:
                cameraActivity.hideDetailFragment();
        }
    }

    @Override
    protected void onLazyLoad() {

    }
}
