/*
 * A color-adjustment panel: a horizontal list of eight options drives one seek bar that edits a
 * single color-adjustment effect. initView picks that effect. With no selected track it uses the
 * main track, reusing the selected effect or adding a new one at the current time if the layer
 * limit allows. With a selected media track it reuses the track's first color-adjustment effect or
 * adds one that follows the track's whole span. Each seek bar move is mapped into the chosen
 * attribute's value range and written to the effect, then the current frame is redrawn.
 */
package com.quaveren.jijian.edit.fragment.adjust;

import android.os.Bundle;
import android.os.Handler;
import android.util.Range;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.adapter.AdjustAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.ColorAdjustmentUtil;
import com.quaveren.jijian.edit.utils.EffectUtils;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXGenericEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXGenericEffectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdjustFragment extends BaseFragment implements OnActionClickListener {

    private RecyclerView mItem1_recycler;
    private ArrayList<ActionItem> itemArrayList;
    private SeekBar seekBar;
    /**
     * The attribute the seek bar currently edits. It starts at BRIGHTNESS, the first list entry,
     * and only setSeekbar changes it.
     */
    private SXGenericEffect.ColorAdjustmentAttrs currentSetting = SXGenericEffect.ColorAdjustmentAttrs.BRIGHTNESS;
    private SXGenericEffect colorAdjustEffect;
    private View btnApplyToAll;
    /**
     * True when no track was selected as the view was built. In that case the effect lives on the
     * main track and apply-to-all is hidden.
     */
    private boolean isMainGroup = false;
    /**
     * Holds one value range per attribute, built once when the class loads. setSeekbar uses it for
     * the seek bar scale, and progressToValue uses it to convert progress back to a value.
     */
    private static Map<SXGenericEffect.ColorAdjustmentAttrs, Range<Float>> valueRangeMap = new HashMap();

    static {
        // The loop covers every enum constant, so valueRangeMap.get finds an entry for any
        // attribute. Range.create throws IllegalArgumentException if range[0] is greater than
        // range[1].
        for (SXGenericEffect.ColorAdjustmentAttrs setting:
             SXGenericEffect.ColorAdjustmentAttrs.values()) {
            float[] range = EffectUtils.getValueRangeForColorSetting(setting);
            valueRangeMap.put(setting, Range.create(range[0], range[1]));
        }
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_adjust;
    }

    @Override
    protected void initView() {
        //初始化数据
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        // Must run after mItem1_recycler is found, because showItem sets the adapter and layout
        // manager on it.
        showItem();
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        btnApplyToAll = findViewById(R.id.apply_all);
        // The selection is read once here, so selecting another track later does not switch the
        // effect this panel edits.
        SXTrack currentSelectTrack = TrackActionManager.getInstance().getCurrentSelectTrack();
        if (currentSelectTrack == null) {
            isMainGroup = true;
            btnApplyToAll.setVisibility(View.GONE);
        }
        if (isMainGroup) {
            SXEffect currentSelectEffect = TrackActionManager.getInstance().getCurrentSelectEffect();
            if (currentSelectEffect == null) {
                // The new effect starts at the playhead position and gets a fixed length of 3.0.
                double startTime = ActionManager.getInstance().getListener().getCurrentTime();
                double duration = 3.0;
                colorAdjustEffect = ActionManager.getInstance().getListener().getMainTrack().addGenericEffect(SXGenericEffectType.COLOR_ADJUSTMENT, duration, 0);
                colorAdjustEffect.setStartTime(startTime);
                // The effect is built first and then checked against the layer limit. On failure
                // it is removed again and the field is set to null so setSeekbar does nothing.
                if (TrackActionManager.getInstance().canBeAddEffect(colorAdjustEffect)) {
                    TrackActionManager.getInstance().addEffect(colorAdjustEffect);
                    TrackActionManager.getInstance().onEffectSelect(colorAdjustEffect, false);
                } else {
                    ActionManager.getInstance().getListener().removeMainTrackEffect(colorAdjustEffect);
                    colorAdjustEffect =  null;
                    ToastUtil.showToast(getContext(), "已经超出最大层级，不能在当前位置添加");
                    // Posting the hide means it runs after initView returns, not while the
                    // fragment is still being set up. setSeekbar then returns early because the
                    // field is null.
                    new Handler().post(() -> TrackActionManager.getInstance().hideDetailFragment());
                }
            } else {
                // Assumes the selected effect is an SXGenericEffect; any other kind would throw
                // ClassCastException here.
                colorAdjustEffect = (SXGenericEffect) currentSelectEffect;
            }
        } else {
            // Assumes that a selected track here is always an SXMediaTrack.
            SXMediaTrack mediaTrack = (SXMediaTrack) currentSelectTrack;
            List<SXGenericEffect> colorEffects = ColorAdjustmentUtil.getColorAdjustEffects(mediaTrack);
            // A null list and an empty list both lead to adding a new effect. When there are
            // several, only the first is edited.
            if (colorEffects != null && colorEffects.size() > 0) {
                colorAdjustEffect = colorEffects.get(0);
            } else {
                colorAdjustEffect = mediaTrack.addGenericEffect(SXGenericEffectType.COLOR_ADJUSTMENT, 3.0, 0);
                // Only the track case sets a follow type. The main-track effect gets an explicit
                // start time instead.
                colorAdjustEffect.setEffectFollowType(SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS);
            }
        }
        // Loads BRIGHTNESS into the seek bar. It does nothing when the add was rejected above.
        setSeekbar(currentSetting);
    }

    @Override
    protected void initListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int process, boolean fromUser) {
                // setSeekbar's setProgress also fires this callback with fromUser false. Without
                // this check, switching attributes would write the truncated progress value back
                // into the effect.
                if (fromUser) {
                    // Takes the fraction of the bar. For example, with a range of -1 to 1 the max
                    // is 200, progress 150 gives 0.75, and progressToValue returns -1 + 2 × 0.75 =
                    // 0.5.
                    float value = (float) process / seekBar.getMax();
                    colorAdjustEffect.setAttribute(currentSetting.name, progressToValue(value));
                    ActionManager.getInstance().getListener().updateCurrentFrame();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Resets every attribute of the effect, then re-reads the current attribute so the bar
        // shows its restored value, and redraws the frame.
        findViewById(R.id.tv_bottom_right).setOnClickListener(v -> {
            colorAdjustEffect.resetAttributes();
            setSeekbar(currentSetting);
            ActionManager.getInstance().getListener().updateCurrentFrame();
        });
        findViewById(R.id.iv_submit).setOnClickListener(v -> {
            TrackActionManager.getInstance().hideDetailFragment();
        });
        // Hands this effect to the listener to apply to all media tracks, then redraws. The button
        // is hidden when no track is selected.
        btnApplyToAll.setOnClickListener(v -> {
            ActionManager.getInstance().getListener().applyColorAdjustToAllMediaTrack(colorAdjustEffect);
            ActionManager.getInstance().getListener().updateCurrentFrame();
        });
    }

    /**
     * Maps a fraction from 0 to 1 linearly onto the current attribute's range. For example, 0.25
     * in a range of 0 to 2 gives 0.5.
     */
    private float progressToValue(float process) {
        Range<Float> range = valueRangeMap.get(currentSetting);
        return range.getLower() + (range.getUpper() - range.getLower()) * process;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    public void onActionClick(ActionItem actionItem) {
        String actionType = actionItem.actionType;
        // Only resId items are handled; text items and unknown icon IDs leave the bar unchanged.
        // Each icon here must match one added in showItem.
        if (actionType.equals(ActionItem.resId)) {
            switch (actionItem.iconResId) {
                case R.drawable.icon_baoguangdu:
                    setSeekbar(SXGenericEffect.ColorAdjustmentAttrs.EXPOSURE);
                    break;
                case R.drawable.icon_baohedu:
                    setSeekbar(SXGenericEffect.ColorAdjustmentAttrs.SATURATION);
                    break;
                case R.drawable.icon_duibidu:
                    setSeekbar(SXGenericEffect.ColorAdjustmentAttrs.CONTRAST);
                    break;
                case R.drawable.icon_gaoguang:
                    setSeekbar(SXGenericEffect.ColorAdjustmentAttrs.HIGHLIGHT);
                    break;
                case R.drawable.icon_liangdu:
                    setSeekbar(SXGenericEffect.ColorAdjustmentAttrs.BRIGHTNESS);
                    break;
                case R.drawable.icon_ruihua:
                    setSeekbar(SXGenericEffect.ColorAdjustmentAttrs.SHARPEN);
                    break;
                case R.drawable.icon_sexiang:
                    setSeekbar(SXGenericEffect.ColorAdjustmentAttrs.HUE);
                    break;
                case R.drawable.icon_yinying:
                    setSeekbar(SXGenericEffect.ColorAdjustmentAttrs.SHADOW);
                    break;

            }
        }
    }

    /**
     * Returns before touching currentSetting when there is no effect, so the selection state stays
     * as it was.
     */
    private void setSeekbar(SXGenericEffect.ColorAdjustmentAttrs setting) {
        if (colorAdjustEffect == null) return;
        currentSetting = setting;
        Range<Float> range = valueRangeMap.get(setting);
        // Gives one progress step per 0.01 of value, truncated to an int. For example, a range of
        // -1 to 1 gives max 200, so progress/max in the listener equals (value − lower)/width.
        int maxProgress = (int) (100 * (range.getUpper() - range.getLower()));
        seekBar.setMax(maxProgress);
        float currentValue = colorAdjustEffect.getAttributeFloat(setting.name);
        // The inverse of progressToValue, truncated toward zero. For example, 0.505 in a range of
        // -1 to 1 gives 150; setProgress clamps anything outside 0 to max.
        int currentProgress = (int)(100 * (currentValue - range.getLower()));
        seekBar.setProgress(currentProgress);
    }

    /**
     * The order of adds sets the display order. The adapter reports taps back through
     * onActionClick, which matches on these icon IDs.
     */
    private void showItem() {
        itemArrayList = new ArrayList<>();
        itemArrayList.add(new ActionItem("亮度", R.drawable.icon_liangdu, ActionItem.resId));
        itemArrayList.add(new ActionItem("对比度", R.drawable.icon_duibidu, ActionItem.resId));
        itemArrayList.add(new ActionItem("饱和度", R.drawable.icon_baohedu, ActionItem.resId));
        itemArrayList.add(new ActionItem("锐化", R.drawable.icon_ruihua, ActionItem.resId));
        itemArrayList.add(new ActionItem("高光", R.drawable.icon_gaoguang, ActionItem.resId));
        itemArrayList.add(new ActionItem("阴影", R.drawable.icon_yinying, ActionItem.resId));
        itemArrayList.add(new ActionItem("曝光度", R.drawable.icon_baoguangdu, ActionItem.resId));
        itemArrayList.add(new ActionItem("色相", R.drawable.icon_sexiang, ActionItem.resId));
        AdjustAdapter adjustAdapter = new AdjustAdapter(mActivity);
        adjustAdapter.updateData(itemArrayList);
        adjustAdapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(adjustAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        mItem1_recycler.setLayoutManager(linearLayoutManager);
    }
}
