/*
 * Offers curve-easing presets for key frames on the main or picture-in-picture track as a
 * horizontal list. Tapping a preset stores its name and writes a key frame with the matching
 * SXProgressInterpolatorType at the current key frame's time. The current KeyFrameBean is also
 * given the preset name and the ease icon, and the track view is redrawn. "Apply all" does the
 * same for every key frame from the handler. Submit and cancel both just switch back to
 * AddKeyFrameFragment, so changes apply at tap time.
 */
package com.quaveren.jijian.edit.fragment.keyframe;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.EaseAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.data.KeyFrameBean;
import com.quaveren.jijian.edit.listener.KeyFrame;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.sxedit.types.SXProgressInterpolatorType;

import java.util.ArrayList;
import java.util.List;

public class CurveEaseKeyFrameFragment extends BaseFragment implements OnActionClickListener, View.OnClickListener {

    //编辑器的activity
    private EditActivity mEditActivity;
    RecyclerView recycler;
    private ArrayList<ActionItem> itemArrayList;
    private KeyFrame keyFrameHandler;
    /**
     * Stays null until a preset is tapped or a curve-preset name arrives in the arguments.
     * applyAll returns immediately while it is null.
     */
    private String currentActionName;

    private String fromMainOrPip;
    private static final String FROM_MAIN_OR_PIP = "fromMainOrPip";
    private static final String KEY_ACTION_NAME = "actionName";

    public static CurveEaseKeyFrameFragment getInstance(String fromMainOrPip, String actionName) {
        CurveEaseKeyFrameFragment curveEaseKeyFrameFragment = new CurveEaseKeyFrameFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ACTION_NAME, actionName);
        args.putString(FROM_MAIN_OR_PIP, fromMainOrPip);
        curveEaseKeyFrameFragment.setArguments(args);
        return curveEaseKeyFrameFragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_ease;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        String actionName = bundle.getString(KEY_ACTION_NAME);
        // Only names containing "出" or "入" are kept, so names such as "硬切" or "缓动" from
        // AddKeyFrameFragment pre-select nothing.
        if (actionName != null && (actionName.contains("出") || actionName.contains("入"))) {
            currentActionName = actionName;
        }
        fromMainOrPip = bundle.getString(FROM_MAIN_OR_PIP);
        mEditActivity = (EditActivity) mActivity;
    }

    @Override
    protected void initView() {
        recycler = mRootView.findViewById(R.id.ease_recycler);
        findViewById(R.id.iv_cancel).setOnClickListener(this);
        findViewById(R.id.iv_submit).setOnClickListener(this);
        findViewById(R.id.tv_applyall).setOnClickListener(this);
        // showItem only needs the RecyclerView and currentActionName, so it can run before the
        // handler is chosen.
        showItem();
        if ("main".equals(fromMainOrPip)) {
            keyFrameHandler = mEditActivity.getVideoTrackView();
        } else if ("pip".equals(fromMainOrPip)) {
            keyFrameHandler = mEditActivity.getTrackGroupView().getPipTrack();
        }
    }

    /**
     * These nine names must match the case labels in addKeyFrame exactly. A name missing from that
     * switch would write no track key frame.
     */
    private void showItem() {
        itemArrayList = new ArrayList<>();
        itemArrayList.add(new ActionItem("缓入", R.drawable.icon_qxbs_huanru));
        itemArrayList.add(new ActionItem("缓出", R.drawable.icon_qxbs_huanchu));
        itemArrayList.add(new ActionItem("缓入缓出", R.drawable.icon_qxbs_huanruhuanchu));
        itemArrayList.add(new ActionItem("弹入", R.drawable.icon_qxbs_tanru));
        itemArrayList.add(new ActionItem("弹出", R.drawable.icon_qxbs_tanchu));
        itemArrayList.add(new ActionItem("弹入弹出", R.drawable.icon_qxbs_tanrutanchu));
        itemArrayList.add(new ActionItem("蹦入", R.drawable.icon_qxbs_bengru));
        itemArrayList.add(new ActionItem("蹦出", R.drawable.icon_qxbs_bengchu));
        itemArrayList.add(new ActionItem("蹦入蹦出", R.drawable.icon_qxbs_bengrubenchu));
        EaseAdapter action = new EaseAdapter(mActivity);
        action.updateData(itemArrayList);
        if (currentActionName != null) {
            // Highlights the preset already stored on the current key frame, when initArguments
            // accepted one.
            action.setSelectedItemName(currentActionName);
        }
        action.setActionClickListener(this);
        recycler.setAdapter(action);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        recycler.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel behaves the same as submit: taps already written to the track are not undone.
            case R.id.iv_submit:
            case R.id.iv_cancel:
                backToAddKeyFrameFragment();
                break;
            case R.id.tv_applyall:
                applyAll();
                break;
            default:
                break;
        }
    }

    //一键应用
    private void applyAll() {
        // With no preset chosen, nothing is applied and the panel stays open.
        if (currentActionName == null) return;
        List<KeyFrameBean> allKeyFrameBeans = keyFrameHandler.getAllKeyFrame();
        for (KeyFrameBean bean : allKeyFrameBeans) {
            bean.actionName = currentActionName;
            // Plain and hard-cut icons, in both the "_a" and "_b" variants, are swapped for the
            // ease icon of the same variant. Other icons are left as they are.
            switch (bean.resId) {
                case R.drawable.icon_guanjianzhen_a:
                case R.drawable.icon_yingqie_a:
                    bean.resId = R.drawable.icon_huandong_a;
                    break;
                case R.drawable.icon_guanjianzhen_b:
                case R.drawable.icon_yingqie_b:
                    bean.resId = R.drawable.icon_huandong_b;
                    break;
            }
            // Writes the track key frame for this bean, using the single preset name set on every
            // bean.
            addKeyFrame(bean.time);
        }
        // A main key frame redraws the video track view, while a pip key frame redraws the whole
        // track group.
        if ("main".equals(fromMainOrPip)) {
            mEditActivity.getVideoTrackView().invalidate();
        } else if ("pip".equals(fromMainOrPip)) {
            mEditActivity.getTrackGroupView().invalidate();
        }
        backToAddKeyFrameFragment();
    }

    //回到AddKeyFrameFragment
    private void backToAddKeyFrameFragment() {
        mEditActivity.hideEaseFragment();
        mEditActivity.showAddKeyFrameFragment(fromMainOrPip);
    }

    @Override
    public void onActionClick(ActionItem actionItem) {
        currentActionName = actionItem.actionName;
        // With no current key frame, only the name is remembered, for a later apply-all.
        if (keyFrameHandler.getCurrentKeyFrame() != null) {
            keyFrameHandler.getCurrentKeyFrame().actionName = currentActionName;
            //把当前关键帧的图标显示成icon_huandong_b
            keyFrameHandler.getCurrentKeyFrame().resId = R.drawable.icon_huandong_b;
            if ("main".equals(fromMainOrPip)) {
                mEditActivity.getVideoTrackView().invalidate();
            } else if ("pip".equals(fromMainOrPip)) {
                mEditActivity.getTrackGroupView().invalidate();
            }
            addKeyFrame(keyFrameHandler.getCurrentKeyFrame().time);
        }
    }

    /**
     * Callers set currentActionName first, because a switch on a null String throws
     * NullPointerException. Each preset maps to the in, out or in-out form of the sine, elastic or
     * bounce interpolator.
     */
    private void addKeyFrame(long time) {
        switch (currentActionName) {
            case "缓入": {
                mEditActivity.addKeyFrame(time, SXProgressInterpolatorType.SINE_IN);
                break;
            }
            case "缓出": {
                mEditActivity.addKeyFrame(time, SXProgressInterpolatorType.SINE_OUT);
                break;
            }
            case "缓入缓出": {
                mEditActivity.addKeyFrame(time, SXProgressInterpolatorType.SINE_IN_OUT);
                break;
            }
            case "弹入": {
                mEditActivity.addKeyFrame(time, SXProgressInterpolatorType.ELASTIC_IN);
                break;
            }
            case "弹出": {
                mEditActivity.addKeyFrame(time, SXProgressInterpolatorType.ELASTIC_OUT);
                break;
            }
            case "弹入弹出": {
                mEditActivity.addKeyFrame(time, SXProgressInterpolatorType.ELASTIC_IN_OUT);
                break;
            }
            case "蹦入": {
                mEditActivity.addKeyFrame(time, SXProgressInterpolatorType.BOUNCE_IN);
                break;
            }
            case "蹦出": {
                mEditActivity.addKeyFrame(time, SXProgressInterpolatorType.BOUNCE_OUT);
                break;
            }
            case "蹦入蹦出": {
                mEditActivity.addKeyFrame(time, SXProgressInterpolatorType.BOUNCE_IN_OUT);
                break;
            }
        }
    }
}
