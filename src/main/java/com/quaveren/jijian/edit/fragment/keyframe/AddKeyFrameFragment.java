/*
 * Edits the key frames of the selected track, on either the main track or the picture-in-picture
 * track, chosen by the "fromMainOrPip" argument. On creation it takes a KeyFrame handler from the
 * host EditActivity and shows the selection marks that match the current key frame's stored state.
 * Each click changes two things in step: the handler's KeyFrameBean list, which drives the
 * on-screen markers, and the SXMediaTrack key frame data for POSITION, SCALE, ROTATION and
 * OPACITY. The track data is changed either directly or through editActivity.addKeyFrame. Most
 * actions then hide the detail panel, while the curve-ease button swaps in
 * CurveEaseKeyFrameFragment.
 */
package com.quaveren.jijian.edit.fragment.keyframe;

import android.os.Bundle;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.KeyFrameBean;
import com.quaveren.jijian.edit.listener.KeyFrame;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.types.SXKeyframeType;
import com.quaveren.sxedit.types.SXProgressInterpolatorType;

import java.util.Map;

public class AddKeyFrameFragment extends BaseFragment implements View.OnClickListener {
    private EditActivity editActivity;
    private KeyFrame keyFrameHandler;
    private View reverseSelect, hardSwitchSelect, easeSelect, curveEaseSelect;

    /**
     * Expected to be "main" or "pip"; initView picks the key frame handler only for these two
     * values, and every click handler uses that handler.
     */
    private String fromMainOrPip;
    private static final String FROM_MAIN_OR_PIP = "fromMainOrPip";

    /**
     * Stores the source in the argument Bundle rather than a field, so initArguments can read it
     * back when Android re-creates the fragment.
     */
    public static AddKeyFrameFragment getInstance(String fromMainOrPip) {
        AddKeyFrameFragment addKeyFrameFragment = new AddKeyFrameFragment();
        Bundle args = new Bundle();
        args.putString(FROM_MAIN_OR_PIP, fromMainOrPip);
        addKeyFrameFragment.setArguments(args);
        return addKeyFrameFragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_add_key_frame;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        fromMainOrPip = bundle.getString(FROM_MAIN_OR_PIP);
        // The host must be an EditActivity, because the handler, the key frame buttons and the
        // ease container all come from it.
        editActivity = (EditActivity) mActivity;
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_delete).setOnClickListener(this);
        findViewById(R.id.iv_delete_all).setOnClickListener(this);
        findViewById(R.id.iv_reverse).setOnClickListener(this);
        findViewById(R.id.iv_hardSwitch).setOnClickListener(this);
        findViewById(R.id.iv_huandong).setOnClickListener(this);
        findViewById(R.id.iv_quxianhuandong).setOnClickListener(this);
        reverseSelect = findViewById(R.id.reverse_select);
        hardSwitchSelect = findViewById(R.id.hardSwitch_select);
        easeSelect = findViewById(R.id.huandong_select);
        curveEaseSelect = findViewById(R.id.quxianhuandong_select);
        if ("main".equals(fromMainOrPip)) {
            keyFrameHandler = editActivity.getVideoTrackView();
        } else if ("pip".equals(fromMainOrPip)) {
            keyFrameHandler = editActivity.getTrackGroupView().getPipTrack();
        }
        // With no current key frame, or one with no action name, the method returns here and every
        // selection mark keeps its layout visibility.
        KeyFrameBean currentKeyFrameBean = keyFrameHandler.getCurrentKeyFrame();
        if (currentKeyFrameBean == null) return;
        if (currentKeyFrameBean.actionName == null) return;
        // The reverse mark is independent, so it can show alongside one of the three type marks
        // below.
        if (currentKeyFrameBean.ifReverse) {
            reverseSelect.setVisibility(View.VISIBLE);
        }
        // At most one type mark is shown. Names containing "出" or "入" are the curve presets listed
        // by CurveEaseKeyFrameFragment, for example "缓入".
        if ("硬切".equals(currentKeyFrameBean.actionName)) {
            hardSwitchSelect.setVisibility(View.VISIBLE);
        } else if ("缓动".equals(currentKeyFrameBean.actionName)) {
            easeSelect.setVisibility(View.VISIBLE);
        } else if (currentKeyFrameBean.actionName.contains("出")||currentKeyFrameBean.actionName.contains("入")) {
            curveEaseSelect.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initListener() {
        //确定按钮
        findViewById(R.id.iv_submit).setOnClickListener(v -> {
            //隐藏此Fragment
            TrackActionManager.getInstance().hideDetailFragment();
        });
    }


    @Override
    protected void onLazyLoad() {

    }

    //删除当前关键帧
    private void deleteKeyFrame(long time) {
        // The handler's time is on the timeline, but the track stores offsets from its own start.
        // With time 5000 and start time 2.0, the offset is 5000 - 2000 = 3000. The int cast drops
        // any fraction of a millisecond. The same offset is removed from all four property types
        // so no partial key frame is left.
        SXMediaTrack selectedTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        selectedTrack.removeKeyframeData(SXKeyframeType.POSITION, time - (int) (selectedTrack.getStartTime() * 1000));
        selectedTrack.removeKeyframeData(SXKeyframeType.SCALE, time - (int) (selectedTrack.getStartTime() * 1000));
        selectedTrack.removeKeyframeData(SXKeyframeType.ROTATION, time - (int) (selectedTrack.getStartTime() * 1000));
        selectedTrack.removeKeyframeData(SXKeyframeType.OPACITY, time - (int) (selectedTrack.getStartTime() * 1000));
    }

    //删除所有关键帧
    private void deleteAllKeyFrames() {
        // Clears every property type that the key frame UI writes, keeping the track in step with
        // keyFrameHandler.deleteAllKeyFrame.
        SXMediaTrack selectedTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        selectedTrack.clearKeyframes(SXKeyframeType.POSITION);
        selectedTrack.clearKeyframes(SXKeyframeType.SCALE);
        selectedTrack.clearKeyframes(SXKeyframeType.ROTATION);
        selectedTrack.clearKeyframes(SXKeyframeType.OPACITY);
    }

    //倒转选中轨道的关键帧时间
    private void reverseKeyFrame() {
        // All four maps are read before any type is cleared. Each key is then re-added at its
        // mirrored time with its original value and interpolator.
        SXMediaTrack selectedTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        Map<Long, SXRenderTrack.SXKeyframeData> positionKeyframes = selectedTrack.getKeyframes(SXKeyframeType.POSITION);
        Map<Long, SXRenderTrack.SXKeyframeData> scaleKeyframes = selectedTrack.getKeyframes(SXKeyframeType.SCALE);
        Map<Long, SXRenderTrack.SXKeyframeData> rotationKeyframes = selectedTrack.getKeyframes(SXKeyframeType.ROTATION);
        Map<Long, SXRenderTrack.SXKeyframeData> opacityKeyframes = selectedTrack.getKeyframes(SXKeyframeType.OPACITY);
        selectedTrack.clearKeyframes(SXKeyframeType.POSITION);
        selectedTrack.clearKeyframes(SXKeyframeType.SCALE);
        selectedTrack.clearKeyframes(SXKeyframeType.ROTATION);
        selectedTrack.clearKeyframes(SXKeyframeType.OPACITY);
        // This is the clip's end, measured from source time 0 and scaled by 1000. An offset of 2
        // and a duration of 8 give 10000.
        long endTime = (long) ((selectedTrack.getOffsetTime() + selectedTrack.getDuration()) * 1000);

        if (positionKeyframes != null) {
            for (Long keyframeOffset : positionKeyframes.keySet()) {
                // Keys count from the source's time 0, so a clip's keys run from its offset to
                // endTime. With offset 2 (2000) and endTime 10000, key 3000 becomes 10000 + 2000 -
                // 3000 = 9000.
                long reverseOffsetTime = endTime + (long) (selectedTrack.getOffsetTime() * 1000) - keyframeOffset;
                SXRenderTrack.SXKeyframeData keyframeData = positionKeyframes.get(keyframeOffset);
                // Each entry carries either a vec2 value or a float value, and it is re-added with
                // the overload that matches.
                if (keyframeData.getVec2Value() != null) {
                    selectedTrack.addKeyframeData(SXKeyframeType.POSITION, reverseOffsetTime, keyframeData.getVec2Value(), keyframeData.getInterpolatorType());
                } else {
                    selectedTrack.addKeyframeData(SXKeyframeType.POSITION, reverseOffsetTime, keyframeData.getFloatValue().floatValue(), keyframeData.getInterpolatorType());
                }
            }
        }

        if (scaleKeyframes != null) {
            for (Long keyframeOffset : scaleKeyframes.keySet()) {
                // This uses the same mirror formula as the position keys. Applying it twice
                // restores the original: key 9000 maps back to 10000 + 2000 - 9000 = 3000.
                long reverseOffsetTime = endTime + (long) (selectedTrack.getOffsetTime() * 1000) - keyframeOffset;
                SXRenderTrack.SXKeyframeData keyframeData = scaleKeyframes.get(keyframeOffset);
                if (keyframeData.getVec2Value() != null) {
                    selectedTrack.addKeyframeData(SXKeyframeType.SCALE, reverseOffsetTime, keyframeData.getVec2Value(), keyframeData.getInterpolatorType());
                } else {
                    selectedTrack.addKeyframeData(SXKeyframeType.SCALE, reverseOffsetTime, keyframeData.getFloatValue().floatValue(), keyframeData.getInterpolatorType());
                }
            }
        }

        if (rotationKeyframes != null) {
            for (Long keyframeOffset : rotationKeyframes.keySet()) {
                long reverseOffsetTime = endTime + (long) (selectedTrack.getOffsetTime() * 1000) - keyframeOffset;
                SXRenderTrack.SXKeyframeData keyframeData = rotationKeyframes.get(keyframeOffset);
                if (keyframeData.getVec2Value() != null) {
                    selectedTrack.addKeyframeData(SXKeyframeType.ROTATION, reverseOffsetTime, keyframeData.getVec2Value(), keyframeData.getInterpolatorType());
                } else {
                    selectedTrack.addKeyframeData(SXKeyframeType.ROTATION, reverseOffsetTime, keyframeData.getFloatValue().floatValue(), keyframeData.getInterpolatorType());
                }
            }
        }

        if (opacityKeyframes != null) {
            for (Long keyframeOffset : opacityKeyframes.keySet()) {
                long reverseOffsetTime = endTime + (long) (selectedTrack.getOffsetTime() * 1000) - keyframeOffset;
                SXRenderTrack.SXKeyframeData keyframeData = opacityKeyframes.get(keyframeOffset);
                if (keyframeData.getVec2Value() != null) {
                    selectedTrack.addKeyframeData(SXKeyframeType.OPACITY, reverseOffsetTime, keyframeData.getVec2Value(), keyframeData.getInterpolatorType());
                } else {
                    selectedTrack.addKeyframeData(SXKeyframeType.OPACITY, reverseOffsetTime, keyframeData.getFloatValue().floatValue(), keyframeData.getInterpolatorType());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //删除当前关键帧
            case R.id.iv_delete:
                // deleteKeyFrame needs the bean's time, so it runs before the handler drops the
                // bean.
                if (keyFrameHandler.getCurrentKeyFrame() != null) {
                    deleteKeyFrame(keyFrameHandler.getCurrentKeyFrame().time);
                    keyFrameHandler.deleteCurrentKeyFrame();
                }
                // Clears every mark and re-enables both the main and pip key frame buttons,
                // whichever track this panel was opened for.
                reverseSelect.setVisibility(View.GONE);
                hardSwitchSelect.setVisibility(View.GONE);
                easeSelect.setVisibility(View.GONE);
                curveEaseSelect.setVisibility(View.GONE);
                editActivity.getKeyFrameButtonPip().setEnabled(true);
                editActivity.getKeyFrameButton().setEnabled(true);
                TrackActionManager.getInstance().hideDetailFragment();
                break;
            //删除所有关键帧
            case R.id.iv_delete_all:
                // Removes the markers through the handler and the track data through
                // deleteAllKeyFrames. Both steps run every time so the view and the track agree.
                reverseSelect.setVisibility(View.GONE);
                hardSwitchSelect.setVisibility(View.GONE);
                easeSelect.setVisibility(View.GONE);
                curveEaseSelect.setVisibility(View.GONE);
                keyFrameHandler.deleteAllKeyFrame();
                editActivity.getKeyFrameButtonPip().setEnabled(true);
                editActivity.getKeyFrameButton().setEnabled(true);
                deleteAllKeyFrames();
                TrackActionManager.getInstance().hideDetailFragment();
                break;
            //倒放
            case R.id.iv_reverse:
                // Only the flag and the mark are toggled here. The mirroring below runs in both
                // directions, because mirroring twice gives back the original times.
                if (reverseSelect.getVisibility() == View.GONE) {
                    reverseSelect.setVisibility(View.VISIBLE);
                    keyFrameHandler.setIfReverse(true);
                } else {
                    reverseSelect.setVisibility(View.GONE);
                    keyFrameHandler.setIfReverse(false);
                }
                reverseKeyFrame();
                keyFrameHandler.reverseKeyFrame();
                TrackActionManager.getInstance().hideDetailFragment();
                break;
            //硬切
            case R.id.iv_hardSwitch:
                // Only the enabling path falls through to the HOLD code after this if. The
                // disabling path writes a LINEAR key frame and breaks inside the else.
                if (hardSwitchSelect.getVisibility() == View.GONE) {
                    hardSwitchSelect.setVisibility(View.VISIBLE);
                    easeSelect.setVisibility(View.GONE);
                    curveEaseSelect.setVisibility(View.GONE);
                    keyFrameHandler.selectItem(R.drawable.icon_yingqie_b, "硬切");
                } else {
                    hardSwitchSelect.setVisibility(View.GONE);
                    keyFrameHandler.selectItem(R.drawable.icon_guanjianzhen_b, "关键帧");
                    // Turning hard cut off makes the key frame a plain linear one again.
                    KeyFrameBean plainKeyFrameBean = keyFrameHandler.addKeyFrame();
                    plainKeyFrameBean.type = SXProgressInterpolatorType.LINEAR;
                    editActivity.addKeyFrame(plainKeyFrameBean.time, SXProgressInterpolatorType.LINEAR);
                    break;
                }
                keyFrameHandler.selectItem(R.drawable.icon_yingqie_b, "硬切");
                // The bean returned by the handler supplies the time. The same interpolator is
                // stored on the bean and written to the track, so the marker and the render agree.
                KeyFrameBean hardSwitchKeyFrameBean = keyFrameHandler.addKeyFrame();
                hardSwitchKeyFrameBean.type = SXProgressInterpolatorType.HOLD;
                editActivity.addKeyFrame(hardSwitchKeyFrameBean.time, SXProgressInterpolatorType.HOLD);
                break;
            //缓动
            case R.id.iv_huandong:
                // Uses the same toggle structure as the hard cut: enabling hides the other two
                // marks and writes SINE_IN_OUT, while disabling writes LINEAR and breaks early.
                if (easeSelect.getVisibility() == View.GONE) {
                    easeSelect.setVisibility(View.VISIBLE);
                    hardSwitchSelect.setVisibility(View.GONE);
                    curveEaseSelect.setVisibility(View.GONE);
                    keyFrameHandler.selectItem(R.drawable.icon_huandong_b, "缓动");
                } else {
                    easeSelect.setVisibility(View.GONE);
                    keyFrameHandler.selectItem(R.drawable.icon_guanjianzhen_b, "关键帧");
                    // Turning easing off makes the key frame a plain linear one again.
                    KeyFrameBean linearKeyFrameBean = keyFrameHandler.addKeyFrame();
                    linearKeyFrameBean.type = SXProgressInterpolatorType.LINEAR;
                    editActivity.addKeyFrame(linearKeyFrameBean.time, SXProgressInterpolatorType.LINEAR);
                    break;
                }
                keyFrameHandler.selectItem(R.drawable.icon_huandong_b, "缓动");
                KeyFrameBean easeKeyFrameBean = keyFrameHandler.addKeyFrame();
                easeKeyFrameBean.type = SXProgressInterpolatorType.SINE_IN_OUT;
                editActivity.addKeyFrame(easeKeyFrameBean.time, SXProgressInterpolatorType.SINE_IN_OUT);
                break;
            //曲线缓动
            case R.id.iv_quxianhuandong:
                // Opens the preset list instead of hiding the panel. The curve preset chosen there
                // is shown here when this fragment is re-created.
                showEaseFragment();
                break;
        }

    }

    //进入曲线缓动Fragment
    private void showEaseFragment() {
        CurveEaseKeyFrameFragment ease;
        // Passes the current key frame's action name so the preset list can pre-select it, or null
        // when no key frame is current.
        if (keyFrameHandler.getCurrentKeyFrame() != null) {
            ease = CurveEaseKeyFrameFragment.getInstance(fromMainOrPip, keyFrameHandler.getCurrentKeyFrame().actionName);
        } else {
            ease = CurveEaseKeyFrameFragment.getInstance(fromMainOrPip, null);
        }
        editActivity.showEaseContainerFragment(ease, null);
    }
}
