/*
 * Supplies the single picture-in-picture entry for the edit screen. When that entry is clicked, it
 * forwards a new ActionItem with id add_pip to the activity's own onActionClick, so the insertion
 * itself happens in the activity. One instance is kept statically until destroy() clears it.
 */
package com.quaveren.jijian.edit.menu;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

import java.util.ArrayList;

public class PipMenu implements OnActionClickListener{
    private static PipMenu instance;
    private EditActivity mActivity;
    private ArrayList<ActionItem> mPictureInPictureActions;

    private PipMenu(EditActivity activity) {
        this.mActivity = activity;
    }

    public static PipMenu getInstance(EditActivity activity) {
        if (instance == null) {
            instance = new PipMenu(activity);
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public ArrayList<ActionItem> getActionList() {
        mPictureInPictureActions = new ArrayList<>();
        mPictureInPictureActions.add(new ActionItem("新增画中画", R.drawable.icon_huazhonghua));
        return mPictureInPictureActions;
    }
    @Override
    public void onActionClick(ActionItem item) {
        switch (item.iconResId) {
            case R.drawable.icon_huazhonghua:
                // A fresh item is built, rather than passing the clicked one on, so that it
                // carries the id add_pip. Its label differs from the list entry's, while the icon
                // stays the same.
                ActionItem pItem = new ActionItem("完成", R.drawable.icon_huazhonghua);
                pItem.id = "add_pip";
                mActivity.onActionClick(pItem);
                break;
        }
    }

}
