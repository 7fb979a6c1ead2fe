package com.quaveren.jijian.camera.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.camera.adapter.CameraTemplateAdapter;
import com.quaveren.jijian.camera.data.iCameraControl;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.sxvideoengine.SXTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CameraStickerFragment extends BaseFragment implements OnActionClickListener, View.OnClickListener {
    private RecyclerView recyclerView;

    private iCameraControl cameraActivity;

    @Override
    protected void initArguments(Bundle arguments) {
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_camera_sticker;
    }

    @Override
    protected void initView() {
        // The host activity must implement iCameraControl, or this cast throws ClassCastException.
        cameraActivity = (iCameraControl) mActivity;
        recyclerView = mRootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        setUpRecycler();
    }

    @Override
    protected void initListener() {
        findViewById(R.id.fragment_camera_sticker).setOnClickListener(this);
        findViewById(R.id.camera_sticker_finish).setOnClickListener(this);
    }

    @Override
    protected void onLazyLoad() {

    }

    /**
     * Runs the request on the network executor so the UI thread never blocks. Any failure,
     * including a null or malformed response, is only printed, and the list stays without an
     * adapter.
     */
    private void setUpRecycler() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String veCurrentVersion = SXTemplate.getVECurrentVersion();
                // Only the ".beta" marker is removed from the version, for example "x.y.beta"
                // becomes "x.y".
                if (veCurrentVersion.contains(".beta")) {
                    veCurrentVersion = veCurrentVersion.replace(".beta", "");
                }

                JSONObject param = new JSONObject();
                param.put("type", 3);
                // A large page size asks for the whole list in a single request instead of paging.
                param.put("page_size", 10000);
                param.put("core_version", veCurrentVersion);
                param.put("app_version", "1.0.16");
                String urlPath = "/source/sources/list";
                // The header is built from the same path and parameters as the body, so both must
                // change together.
                java.util.Map<String, String> header = OkHttpPool.getHeader(urlPath, param);
                String post = OkHttpPool.request(param.toString(), header);
                CategoryModel categoryModel = OkHttpPool.GSON_INSTANCE.fromJson(post, CategoryModel.class);
                List templateInfoList = new ArrayList<>();
                for (int i = 0; i < categoryModel.data.list.length; i++) {
                    templateInfoList.add(OkHttpPool.changeData(categoryModel.data.list[i]));
                }
                CameraTemplateAdapter stickerAdapter = new CameraTemplateAdapter(mActivity, 1);
                stickerAdapter.setActionClickListener(this);
                // The adapter is built on the background thread, but attaching it and pushing data
                // must happen on the UI thread.
                mActivity.runOnUiThread(() -> {
                    recyclerView.setAdapter(stickerAdapter);
                    stickerAdapter.updateData(templateInfoList);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onActionClick(ActionItem actionItem) {
        // Items with an empty actionType are ignored, so only entries that carry a sticker reach
        // the activity.
        if (!TextUtils.isEmpty(actionItem.actionType)) {
            cameraActivity.addSticker(actionItem.actionType);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the finish button or the fragment's root view closes the panel.
        if (id == R.id.camera_sticker_finish || id == R.id.fragment_camera_sticker) {
            cameraActivity.hideDetailFragment();
        }
    }
}
