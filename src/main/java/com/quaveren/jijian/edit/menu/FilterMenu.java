/*
 * Builds the filter-section action lists and handles their clicks by switching on each item's icon
 * resource id. The submenu from ShowSelectFilterActionList registers this object as its listener,
 * so clicks from both lists arrive in onActionClick. Deletion acts on the effect selected in the
 * shared TrackActionManager. One instance is kept statically until destroy() clears it.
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

public class FilterMenu implements OnActionClickListener {
    private static FilterMenu instance;
    private EditActivity mActivity;
    private ArrayList<ActionItem> mFilterActions;
    private ArrayList<ActionItem> mFilterThreeActions;

    private FilterMenu(EditActivity activity) {
        this.mActivity = activity;
    }

    /**
     * The activity argument is used only when no instance exists. Later calls return the menu
     * bound to the first activity until destroy() runs.
     */
    public static FilterMenu getInstance(EditActivity activity) {
        if (instance == null) {
            instance = new FilterMenu(activity);
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public ArrayList<ActionItem> getActionList() {
        mFilterActions = new ArrayList<>();
        mFilterActions.add(new ActionItem("新增滤镜", R.drawable.icon_lvjing));
        mFilterActions.add(new ActionItem("新增调节", R.drawable.icon_tiaojie));
        return mFilterActions;
    }

    public void ShowSelectFilterActionList() {
        mFilterThreeActions = new ArrayList<>();
        mFilterThreeActions.add(new ActionItem("滤镜", R.drawable.icon_lvjing));
        mFilterThreeActions.add(new ActionItem("删除", R.drawable.icon_shanchu));
        mActivity.showSubMenu(mFilterThreeActions, this, "selectFilter", 1);
    }

    @Override
    public void onActionClick(ActionItem item) {
        // Dispatch is by icon id, so the icon_lvjing item opens the filter fragment whether it
        // came from the top-level list or the submenu.
        switch (item.iconResId) {
            case R.drawable.icon_lvjing:
                showFilterFragment();
                break;
            case R.drawable.icon_tiaojie:
                showAdjustFragment();
                break;
            case R.drawable.icon_shanchu:
                // Order matters here. The effect is removed from the main track, then from
                // TrackActionManager, then the selection is cleared, and only then is the frame
                // redrawn without the effect.
                SXEffect currentSelectEffect = TrackActionManager.getInstance().getCurrentSelectEffect();
                ActionManager.getInstance().getListener().removeMainTrackEffect(currentSelectEffect);
                TrackActionManager.getInstance().removeEffect(currentSelectEffect);
                TrackActionManager.getInstance().cancelSelectEffectByClick();
                ActionManager.getInstance().getListener().updateCurrentFrame();

                break;
        }
    }

    private void showFilterFragment() {
        // FilterFragment comes from its own getInstance, while AdjustFragment below is created
        // anew on each click.
        FilterFragment instance = FilterFragment.getInstance();
        mActivity.showMenuContainerFragment(instance);
    }

    private void showAdjustFragment() {
        AdjustFragment fragment = new AdjustFragment();
        mActivity.showMenuContainerFragment(fragment);
    }
}
