/*
 * Builds the template-track menu's action lists and handles their clicks through one shared
 * instance. getActionList supplies the single add entry. showSelectStickerActionList pushes the
 * edit and delete entries into the activity's sub-menu, with this object as their listener.
 * onActionClick routes each tap back to the activity or to the track managers. Each item's
 * drawable resource id doubles as its action key, so labels can change freely but icons must stay
 * distinct.
 */
package com.quaveren.jijian.edit.menu;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXTrack;

import java.util.ArrayList;

public class TemplateTrackMenu implements OnActionClickListener {
    public static final int REQUEST_EDIT_TEMPLATE = 2000;
    private ArrayList<ActionItem> mStickerActions;
    private EditActivity mActivity;
    private static TemplateTrackMenu instance;

    private TemplateTrackMenu(EditActivity activity) {
        this.mActivity = activity;
    }

    /**
     * The first activity passed in is kept. Later calls return that same instance and ignore their
     * argument until destroy() clears it.
     */
    public static TemplateTrackMenu getInstance(EditActivity activity) {
        if (instance == null) {
            instance = new TemplateTrackMenu(activity);
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    /**
     * Each call replaces mStickerActions with a fresh list rather than appending to it.
     */
    public ArrayList<ActionItem> getActionList() {
        mStickerActions = new ArrayList<>();
        ActionItem addItem = new ActionItem("添加模板轨道",R.drawable.icon_frame_add);
        mStickerActions.add(addItem);
        return mStickerActions;
    }

    public void showSelectStickerActionList() {
        mStickerActions = new ArrayList<>();
        ActionItem editItem = new ActionItem("编辑轨道", R.drawable.icon_frame_edit);
        ActionItem deleteItem = new ActionItem("删除",R.drawable.icon_shanchu);
        mStickerActions.add(editItem);
        mStickerActions.add(deleteItem);
        mActivity.showSubMenu(mStickerActions, this, "selectSticker", 1);
    }

    @Override
    public void onActionClick(ActionItem item) {
        switch (item.iconResId) {
            case R.drawable.icon_frame_add:
                mActivity.showTemplateTrackFragment();
                break;
            case R.drawable.icon_frame_edit:
                mActivity.editTemplateTrack();
                break;
            case R.drawable.icon_shanchu:
                // Delete keeps this order. The selected track is removed first, then the template
                // track groups are re-read from the listener so the rebuilt groups no longer
                // contain it. The selection is cleared because its track is gone, and the frame is
                // redrawn last.
                SXTrack track = TrackActionManager.getInstance().getCurrentSelectTrack();
                ActionManager.getInstance().getListener().removeTrack(track);
                TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getTemplateTrackGroups(), 4);
                TrackActionManager.getInstance().cancelSelectTrackByClick();
                ActionManager.getInstance().getListener().updateCurrentFrame();
                break;
        }
    }
}
