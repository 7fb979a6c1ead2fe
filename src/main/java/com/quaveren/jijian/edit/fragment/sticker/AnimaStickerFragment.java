/*
 * Lets the user pick entrance, exit or loop animations for the currently selected sticker track
 * and set how long they run. Tab clicks choose the category, its item list, the follow type and
 * the duration cap. Item clicks go to applyAnim, which resolves conflicts with the track's
 * existing animations, adds or reuses an effect and then shows the seekbar for it. The seekbar
 * maps its 0–100 progress onto the current cap and writes the result into trackAnimation, which is
 * the effect applyAnim last applied. After each change the host EditActivity previews the span of
 * the track.
 */
package com.quaveren.jijian.edit.fragment.sticker;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.AnimationStickerAdapter;
import com.quaveren.jijian.edit.adapter.TitleAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.Constants;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXStickerTrack;
import com.quaveren.sxedit.SXTrackAnimationEffect;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXResourceType;

import java.util.ArrayList;
import java.util.List;

public class AnimaStickerFragment extends BaseFragment<OnActionClickListener> implements OnActionClickListener {

    private RecyclerView mTitle_recycler, mItem1_recycler;
    private ArrayList<String> titleList;
    private AnimationStickerAdapter adapter;
    private SXStickerTrack track;
    /**
     * Follow type of the selected category; it starts at FOLLOW_START to match the first tab,
     * which initView loads by default.
     */
    private SXEffectTimeFollowType followType = SXEffectTimeFollowType.FOLLOW_START;
    /**
     * The effect the seekbar edits; it is only set by applyAnim when an effect is added or reused.
     */
    private SXTrackAnimationEffect trackAnimation;
    private SeekBar seekbar;
    private TextView tvDuration;
    private View seekbarGroup;
    private List<ActionItem> list1, list2, list3;
    /**
     * Upper bound in seconds for the seekbar: half the track for entrance and exit, the whole
     * track for loop.
     */
    private double maxDuration;
    private double trackDuration;

    //入场、出厂、循环
    private final String folderName = "轨道动画";
    /**
     * Category names in the same order as the tab titles; initList also uses them as folder names
     * under folderName.
     */
    private final String[] effectType = {"入场动画", "出场动画", "循环动画"};

    @Override
    protected void initView() {
        mTitle_recycler = mRootView.findViewById(R.id.title_recycler);
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        seekbar = findViewById(R.id.seekBar);
        tvDuration = findViewById(R.id.tv_seekbar_num);
        seekbarGroup = findViewById(R.id.group_seekbar);

        titleList = new ArrayList<>();
        titleList.add("入场动画");
        titleList.add("出场动画");
        titleList.add("循环动画");

        TitleAdapter titleAdapter = new TitleAdapter(mActivity);
        titleAdapter.updateData(titleList);
        titleAdapter.setActionClickListener(this);
        mTitle_recycler.setAdapter(titleAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        mTitle_recycler.setLayoutManager(layoutManager);

        LinearLayoutManager layoutManager1 = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        mItem1_recycler.setLayoutManager(layoutManager1);

        adapter = new AnimationStickerAdapter(mActivity);
        adapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(adapter);

        // The lists must exist before the first one is shown, and every later tab switch reuses
        // them.
        initList();
        adapter.updateData(list1);

        // The current selection must be an SXStickerTrack, or the cast throws.
        track = ((SXStickerTrack) TrackActionManager.getInstance().getCurrentSelectTrack());
        //总时长的一半
        seekbar.setMax(100);
        seekbar.setProgress(50);

        trackDuration = track.getDuration();
        maxDuration = trackDuration / 2;
        // The label shows half the cap to match progress 50 of 100. For an 8s track the cap is 4s
        // and the label reads "2.0s".
        tvDuration.setText(String.format("%.1fs", maxDuration / 2));

    }

    @Override
    protected void initListener() {
        mRootView.findViewById(R.id.iv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    ActionItem item = new ActionItem("完成", R.drawable.icon_wancheng);
                    item.id = "sticker_selected";
                    listener.onActionClick(item);
                }
            }
        });

        // 消耗空白区域触屏事件
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touch drags change the effect, so the setProgress calls in applyAnim don't
                // feed back into it.
                if (fromUser) {

                    // Maps progress to seconds: on an 8s track in the entrance tab (4s cap),
                    // progress 25 gives 0.25 × 4 = 1.0s.
                    double value = ((float) progress / 100) * maxDuration;
                    tvDuration.setText(String.format("%.1fs", value));

                    // A loop effect keeps its overall duration; only the length of one cycle
                    // follows the seekbar.
                    if (trackAnimation.getEffectFollowType() != SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS) {
                        trackAnimation.setDuration(value);
                    }

                    trackAnimation.setDurationOfOneCycle(value);
                    ((EditActivity) mActivity).preview(track.getStartTime(), track.getStartTime() + track.getDuration());
                }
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
        // Items with actionType "text" are tab clicks; anything else is an animation choice.
        switch (item.actionType) {
            case "text":
                switch (item.actionName) {
                    case "入场动画":
                        // Entrance and exit animations are capped at half the track's duration.
                        maxDuration = trackDuration / 2;
                        adapter.updateData(list1);
                        followType = SXEffectTimeFollowType.FOLLOW_START;
                        break;
                    case "出场动画":
                        maxDuration = trackDuration / 2;
                        adapter.updateData(list2);
                        followType = SXEffectTimeFollowType.FOLLOW_END;
                        break;
                    case "循环动画":
                        // A loop animation may span the whole track.
                        maxDuration = trackDuration;
                        adapter.updateData(list3);
                        followType = SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS;
                        break;
                }
                // Switching tab hides the seekbar until an animation in the new list is applied,
                // and resets the adapter's selected position to 0.
                seekbarGroup.setVisibility(View.GONE);
                adapter.setSelectedPosition(0);
                break;
            default:
                applyAnim(item);
                break;
        }
    }

    private void applyAnim(ActionItem item) {


        // An item with an empty srcPath removes every animation on the track that has the current
        // follow type, and leaves the seekbar hidden.
        if (TextUtils.isEmpty(item.srcPath)) {
            seekbarGroup.setVisibility(View.GONE);
            //移除动画
            //先判断冲突
            List<SXTrackAnimationEffect> animationEffects = track.getTrackAnimations();
            if (animationEffects != null) {
                for (SXTrackAnimationEffect effect : animationEffects) {
                    if (effect.getEffectFollowType() == followType) {
                        track.removeTrackAnimation(effect.getEffectId());
                    }
                }
            }
        } else {
            SXTrackAnimationEffect newEffect = null;

            // The item's actionType is used as the resource name for the effect.
            String effectName = item.actionType;

            //先判断冲突
            List<SXTrackAnimationEffect> animationEffects = track.getTrackAnimations();
            if (animationEffects != null) {
                for (SXTrackAnimationEffect effect : animationEffects) {
                    //1、如果选择的是前 或者后  移除循环的
                    if (followType == SXEffectTimeFollowType.FOLLOW_START || followType == SXEffectTimeFollowType.FOLLOW_END) {
                        if (effect.getEffectFollowType() == SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS) {
                            track.removeTrackAnimation(effect.getEffectId());
                            continue;
                        }
                    }
                    //2、如果选择的是循环
                    else if (followType == SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS) {
                        // Choosing a loop drops any entrance and exit effects.
                        if (effect.getEffectFollowType() == SXEffectTimeFollowType.FOLLOW_START || effect.getEffectFollowType() == SXEffectTimeFollowType.FOLLOW_END) {
                            track.removeTrackAnimation(effect.getEffectId());
                            continue;
                        }
                    }

                    // An existing effect of the same follow type is reused: its resource is
                    // swapped and its cycle length is reset to its current duration, so it keeps
                    // its timing.
                    if (effect.getEffectFollowType() == followType) {
                        effect.setResource(new SXResource(SXResourceType.TrackAnimation, effectName));
                        effect.setDurationOfOneCycle(effect.getDuration());
                        effect.setEffectFollowType(followType);
                        newEffect = effect;
                    }
                }

            }

            //3、没有同时设置相同状态时，直接添加
            if (newEffect == null) {
                //设置动画时长为3s
                newEffect = track.addTrackAnimation(effectName, 3, 0);
                if (newEffect != null) {
                    newEffect.setEffectFollowType(followType);

                    double duration = newEffect.getDuration();
                    // An effect longer than the cap is clamped. For example, the 3s effect on a
                    // 4s track (2s cap) becomes 2s.
                    if (duration > maxDuration) {
                        newEffect.setDuration(maxDuration);
                        newEffect.setDurationOfOneCycle(maxDuration);
                    }

                }
            }

            if (newEffect != null) {
                trackAnimation = newEffect;

                seekbarGroup.setVisibility(View.VISIBLE);
                // Progress is duration over cap, as a percentage: a 2s effect under a 4s cap gives
                // 50.
                seekbar.setProgress((int) (newEffect.getDuration() / maxDuration * 100));
                tvDuration.setText(String.format("%.1fs", newEffect.getDuration()));

            }
        }

        ((EditActivity) mActivity).preview(track.getStartTime(), track.getStartTime() + track.getDuration());
    }

    private void initList() {
        // Each category gets its own file-name prefix, passed as startName.
        list1 = initList(effectType[0], "se");
        list2 = initList(effectType[1], "sx");
        list3 = initList(effectType[2], "sl");
    }

    /**
     * Builds one category's item list. The first entry is built from empty strings only, and five
     * numbered entries follow. For startName "se", entry 1 previews the gif se1.gif from the app
     * assets and points at the resource se1, both under folderName/name.
     */
    private List<ActionItem> initList(String name, String startName) {
        List<ActionItem> list = new ArrayList<>();
        String path = folderName + "/" + name;
        list.add(new ActionItem("无", "", ""));
        list.add(new ActionItem("动画1", "file:///android_asset/assets/" + path + "/" + startName + "1.gif", Constants.resourcePath + "/" + path + "/" + startName + "1"));
        list.add(new ActionItem("动画2", "file:///android_asset/assets/" + path + "/" + startName + "2.gif", Constants.resourcePath + "/" + path + "/" + startName + "2"));
        list.add(new ActionItem("动画3", "file:///android_asset/assets/" + path + "/" + startName + "3.gif", Constants.resourcePath + "/" + path + "/" + startName + "3"));
        list.add(new ActionItem("动画4", "file:///android_asset/assets/" + path + "/" + startName + "4.gif", Constants.resourcePath + "/" + path + "/" + startName + "4"));
        list.add(new ActionItem("动画5", "file:///android_asset/assets/" + path + "/" + startName + "5.gif", Constants.resourcePath + "/" + path + "/" + startName + "5"));
        return list;
    }

    @Override
    protected void initArguments(Bundle arguments) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_sticker_anim;
    }

    @Override
    protected void onLazyLoad() {

    }
}
