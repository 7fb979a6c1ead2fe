/*
 * Offers six canvas-ratio choices. On click, it maps the chosen item's icon to an output width and
 * height and passes them to the activity's resetSize. The default is 720 by 1280, and the cases
 * only override it, so an item without a matching case keeps that portrait size. The class is
 * marked deprecated and holds one static instance until destroy() clears it.
 */
package com.quaveren.jijian.edit.menu;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.fragment.transition.TransitionFragment;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.utils.Logger;

import java.util.ArrayList;

@Deprecated
public class RatioMenu implements OnActionClickListener {
    private static RatioMenu instance;
    private EditActivity mActivity;
    private ArrayList<ActionItem> mRatioActions;

    private RatioMenu(EditActivity activity) {
        this.mActivity = activity;
    }

    public static RatioMenu getInstance(EditActivity activity) {
        if (instance == null) {
            instance = new RatioMenu(activity);
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public ArrayList<ActionItem> getActionList() {
        mRatioActions = new ArrayList<>();
        // Only the icon ids matter to onActionClick. icon_ziyou and icon_916 have no case there,
        // so both produce the 720 by 1280 default.
        mRatioActions.add(new ActionItem("原始", R.drawable.icon_ziyou));
        mRatioActions.add(new ActionItem("9:16", R.drawable.icon_916));
        mRatioActions.add(new ActionItem("3:4", R.drawable.icon_34));
        mRatioActions.add(new ActionItem("1:1", R.drawable.icon_11));
        mRatioActions.add(new ActionItem("4:3", R.drawable.icon_43));
        mRatioActions.add(new ActionItem("16:9", R.drawable.icon_169));
        return mRatioActions;
    }

    @Override
    public void onActionClick(ActionItem item) {
        // Example: the icon_43 item sets 1024 by 768, and the icon_11 item sets 800 by 800. Each
        // pair is passed unchanged to resetSize below.
        int width = 720;
        int height = 1280;
        switch (item.iconResId) {
            case R.drawable.icon_11:
                width = 800;
                height = 800;
                break;
            case R.drawable.icon_169:
                width = 1280;
                height = 720;
                break;
            case R.drawable.icon_34:
                width = 768;
                height = 1024;
                break;
            case R.drawable.icon_43:
                width = 1024;
                height = 768;
                break;
            case R.drawable.icon_bianji:
                Logger.e("RatioMenu", "1-----");
                showTransitionFragment();
                break;
        }

        mActivity.resetSize(width, height);
    }

    private void showTransitionFragment() {
        TransitionFragment fragment = new TransitionFragment();
        mActivity.showMenuContainerFragment(fragment);
    }
}
