/*
 * Provides the two background menu items and, on a click, opens a BackgroundFragment in the
 * activity's menu container. The fragment receives a string argument named type, set to color or
 * style according to the clicked icon.
 */
package com.quaveren.jijian.edit.menu;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.fragment.background.BackgroundFragment;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

import java.util.ArrayList;

public class BackgroundMenu implements OnActionClickListener {
    private static BackgroundMenu instance;
    private ArrayList<ActionItem> mBackgroundActions;
    private EditActivity mActivity;

    /**
     * The activity is kept from the first call only; destroy resets the instance so that a later
     * call can bind another activity.
     */
    public static BackgroundMenu getInstance(EditActivity activity) {
        if (instance == null) {
            instance = new BackgroundMenu(activity);
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    private BackgroundMenu(EditActivity activity) {
        mActivity = activity;
    }

    public ArrayList<ActionItem> getActionList() {
        mBackgroundActions = new ArrayList<>();
        mBackgroundActions.add(new ActionItem("颜色", R.drawable.icon_huabuyanse));
        mBackgroundActions.add(new ActionItem("样式", R.drawable.icon_huabuyangshi));
        return mBackgroundActions;
    }

    @Override
    public void onActionClick(ActionItem action) {
        // A new fragment and bundle are made on every click; for an icon that matches no case,
        // both are discarded without being shown.
        BackgroundFragment backgroundFragment = new BackgroundFragment();
        Bundle bundle = new Bundle();
        // The two cases differ only in the type value: for example, clicking icon_huabuyangshi
        // produces arguments with type set to style.
        switch (action.iconResId) {
            case R.drawable.icon_huabuyanse:
                bundle.putString("type", "color");
                backgroundFragment.setArguments(bundle);
                showFragment(backgroundFragment);
                break;
            case R.drawable.icon_huabuyangshi:
                bundle.putString("type", "style");
                backgroundFragment.setArguments(bundle);
                showFragment(backgroundFragment);
                break;
            default:
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        mActivity.showMenuContainerFragment(fragment);
    }
}
