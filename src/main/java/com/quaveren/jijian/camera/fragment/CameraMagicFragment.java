/*
 * Shows a horizontal list of camera templates, fetched once on the network executor, and lets the
 * user apply or reset one. The request carries the video engine's core version from SXTemplate.
 * The reply is parsed into a CategoryModel and each entry becomes an ActionItem, with the one
 * whose name equals the activity's cameraTemplate highlighted. Applying and resetting go through
 * the host CameraActivity, whose cameraTemplate field keeps the chosen name for the next load.
 */
package com.quaveren.jijian.camera.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.camera.CameraActivity;
import com.quaveren.jijian.camera.adapter.CameraTemplateAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxvideoengine.SXTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机页面设置魔法片
 */
public class CameraMagicFragment extends BaseFragment implements OnActionClickListener, View.OnClickListener {

    private CameraTemplateAdapter cameraTemplateAdapter;
    private RecyclerView recyclerViewCameraTemplate;
    private CameraActivity cameraActivity;
    private ImageView ivCameraTemplateFinish;
    private TextView tvCameraTemplateReset;

    /**
     * 魔法片列表
     */
    private void setUpCameraTemplate() {
        // Fetches off the main thread because request blocks. Any exception, including a failed
        // parse, is only printed, and the list stays empty.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String veCurrentVersion = SXTemplate.getVECurrentVersion();
                // The request sends the version with any ".beta" suffix removed.
                if (veCurrentVersion.contains(".beta")) {
                    veCurrentVersion = veCurrentVersion.replace(".beta", "");
                }
                // page_size is set high so the whole list comes back in one page.
                String request = OkHttpPool.request("https://resources.example/source/sources/list", "{\"type\":4,\"page_size\":10000, \"core_version\":\""
                        + veCurrentVersion
                        + "\", \"app_version\":\"1.0.6\"}");
                CategoryModel categoryModel = OkHttpPool.GSON_INSTANCE.fromJson(request, CategoryModel.class);
                // A nonzero errno leaves the list unfilled and shows no message.
                if (categoryModel.errno == 0) {
                    List<ActionItem> actionItems = new ArrayList<>();
                    // -1 means nothing is highlighted. The loop does not break, so if several
                    // names match, the last one wins; a null cameraTemplate matches none.
                    int selected = -1;
                    for (int i = 0; i < categoryModel.data.list.length; i++) {
                        ActionItem e = OkHttpPool.changeData(categoryModel.data.list[i]);
                        actionItems.add(e);
                        if (e.actionName.equals(cameraActivity.cameraTemplate)) {
                            selected = i;
                        }
                    }
                    // The lambda can only capture an effectively final copy of the loop's result.
                    final int finalSelected = selected;
                    cameraActivity.runOnUiThread(() -> {
                        cameraTemplateAdapter.updateData(actionItems);
                        cameraTemplateAdapter.setSelectedPosition(finalSelected);
                        cameraTemplateAdapter.notifyDataSetChanged();
                        cameraTemplateAdapter.setActionClickListener(this);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_camera_template;
    }

    @Override
    protected void initView() {
        cameraActivity = (CameraActivity) mActivity;
        recyclerViewCameraTemplate = mRootView.findViewById(R.id.camera_template_recycler);
        ivCameraTemplateFinish = mRootView.findViewById(R.id.camera_template_finish);
        tvCameraTemplateReset = mRootView.findViewById(R.id.camera_template_reset);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(cameraActivity, RecyclerView.HORIZONTAL, false);
        recyclerViewCameraTemplate.setLayoutManager(mLayoutManager);
        cameraTemplateAdapter = new CameraTemplateAdapter(cameraActivity);
        recyclerViewCameraTemplate.setAdapter(cameraTemplateAdapter);
        cameraTemplateAdapter.setActionClickListener(this);
        ivCameraTemplateFinish.setOnClickListener(this);
        tvCameraTemplateReset.setOnClickListener(this);

        //设置魔法片列表
        setUpCameraTemplate();
    }

    @Override
    protected void initListener() {
        findViewById(R.id.fragment_camera_template).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_template_reset:
                // -1 clears the highlight, the same value used when no item matches.
                cameraTemplateAdapter.setSelectedPosition(-1);
                cameraActivity.getCameraManager().setToDefaultCameraTemplate();
                // Cleared so the next list load highlights nothing.
                cameraActivity.cameraTemplate = null;
                break;
            case R.id.camera_template_finish:
            case R.id.fragment_camera_template:
                cameraActivity.hideDetailFragment();
                break;
        }
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    public void onActionClick(ActionItem item) {
        // Items with an empty or null actionType are ignored. Otherwise the template is applied
        // and its name stored for highlighting on the next load.
        if (!TextUtils.isEmpty(item.actionType)) {
            cameraActivity.setCameraTemplate(item.actionType);
            cameraActivity.cameraTemplate = item.actionName;
        }
    }
}
