/*
 * Supplies the adjust menu's action items and handles their clicks for the edit activity. The main
 * list offers a filter entry and an adjust entry, and showSelectAdjustActionList shows a two-item
 * sub-menu when an adjust effect is selected. Clicks are routed by icon resource id: they either
 * open a fragment in the activity's menu container or delete the selected effect through
 * ActionManager's listener and TrackActionManager. One instance is kept until destroy clears it.
 */
package com.quaveren.jijian.edit.menu;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.fragment.adjust.AdjustFragment;
import com.quaveren.jijian.edit.fragment.filter.FilterFragment;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXEffect;

import java.util.ArrayList;

public class AdjustMenu implements OnActionClickListener {
    private static AdjustMenu instance;
    private ArrayList<ActionItem> mAdjustActions;
    private EditActivity mActivity;

    /**
     * The activity argument is used only when no instance exists; later calls return the instance
     * bound to the first activity until destroy resets it.
     */
    public static AdjustMenu getInstance(EditActivity activity) {
        if (instance == null) {
            instance = new AdjustMenu(activity);
        }
        return instance;
    }

    private ArrayList<ActionItem> mAdjustThreeActions;

    public static void destroy() {
        instance = null;
    }

    private AdjustMenu(EditActivity activity) {
        mActivity = activity;
    }

    public ArrayList<ActionItem> getActionList() {
        mAdjustActions = new ArrayList<>();
        mAdjustActions.add(new ActionItem("新增滤镜", R.drawable.icon_lvjing));
        mAdjustActions.add(new ActionItem("新增调节", R.drawable.icon_tiaojie));
        return mAdjustActions;
    }

    //选中调节效果时，显示调节和删除
    public void showSelectAdjustActionList(){
        mAdjustThreeActions = new ArrayList<>();
        mAdjustThreeActions.add(new ActionItem("调节", R.drawable.icon_tiaojie));
        mAdjustThreeActions.add(new ActionItem("删除", R.drawable.icon_shanchu));
        mActivity.showSubMenu(mAdjustThreeActions, this,"selectAdjust",1);
    }
    @Override
    public void onActionClick(ActionItem action) {
        // Dispatch is by icon id, so the icon_tiaojie item opens the adjust fragment whether it
        // comes from the main list or the selection sub-menu.
        switch (action.iconResId) {
            case R.drawable.icon_lvjing:
                showFilterFragment();
                break;
            case R.drawable.icon_tiaojie:
                showAdjustFragment();
                break;
            case R.drawable.icon_shanchu:
                // The selected effect is read once, and that same reference is passed to the
                // listener's main-track removal and to the track manager before the selection is
                // cancelled.
                SXEffect effect = TrackActionManager.getInstance().getCurrentSelectEffect();
                ActionManager.getInstance().getListener().removeMainTrackEffect(effect);
                TrackActionManager.getInstance().removeEffect(effect);
                TrackActionManager.getInstance().cancelSelectEffectByClick();
                break;
            default:
                break;
        }
    }

    private void showAdjustFragment() {
        // A new AdjustFragment is created on every click, while the filter fragment below comes
        // from FilterFragment.getInstance.
        AdjustFragment adjustFragment = new AdjustFragment();
        mActivity.showMenuContainerFragment(adjustFragment);
    }

    private void showFilterFragment() {
        FilterFragment filterFragment = FilterFragment.getInstance();
        mActivity.showMenuContainerFragment(filterFragment);
    }
}
