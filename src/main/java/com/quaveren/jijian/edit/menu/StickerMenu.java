/*
 * Drives the sticker actions. getActionList gives the single add entry, and
 * showSelectStickerActionList shows a four-item submenu for a selected sticker, with this object
 * as listener. onActionClick switches on the icon id. The add and animation items open activity
 * fragments, while mirror, copy and delete act on TrackActionManager's current selection through
 * the ActionManager listener. After a copy or delete, the text/sticker track group is rebuilt, the
 * selection is cleared and the frame is redrawn. One instance is kept statically until destroy()
 * clears it.
 */
package com.quaveren.jijian.edit.menu;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXTrack;

import java.util.ArrayList;

public class StickerMenu implements OnActionClickListener {
    private static StickerMenu instance;
    private EditActivity mActivity;
    private ArrayList<ActionItem> mStickerActions;

    private StickerMenu(EditActivity activity) {
        this.mActivity = activity;
    }

    public static StickerMenu getInstance(EditActivity activity) {
        if (instance == null) {
            instance = new StickerMenu(activity);
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public ArrayList<ActionItem> getActionList() {
        mStickerActions = new ArrayList<>();
        mStickerActions.add(new ActionItem("添加贴纸", R.drawable.icon_add_tiezhi));
        return mStickerActions;
    }

    public void showSelectStickerActionList() {
        // This reuses the field that getActionList fills, replacing the list it returned with the
        // submenu items.
        mStickerActions = new ArrayList<>();
        mStickerActions.add(new ActionItem("镜像", R.drawable.icon_jingxiang));
        mStickerActions.add(new ActionItem("动画", R.drawable.icon_donghua));
        mStickerActions.add(new ActionItem("复制", R.drawable.icon_fuzhi));
        mStickerActions.add(new ActionItem("删除", R.drawable.icon_shanchu));

        mActivity.showSubMenu(mStickerActions, this, "selectSticker", 1);
    }


    @Override
    public void onActionClick(ActionItem item) {
        SXTrack currentSelectTrack;
        switch (item.iconResId) {
            case R.drawable.icon_add_tiezhi:
                showStickerFragment();
                break;
            case R.drawable.icon_donghua:
                showAnimationStickerFragment();
                break;
            case R.drawable.icon_fuzhi:
                // copyTrack can return null. In that case the else branch only shows a toast and
                // leaves the track group and the selection untouched.
                currentSelectTrack = TrackActionManager.getInstance().getCurrentSelectTrack();
                SXTrack copyTrack = ActionManager.getInstance().getListener().copyTrack(currentSelectTrack);
                if (copyTrack != null) {
                    // The group is rebuilt before the selection is cleared so that the copy shows
                    // in the track list. The copy is selected only inside onUpdateFinish, after
                    // the frame redraw has completed.
                    TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getTextStickerGroups(), 2);
                    TrackActionManager.getInstance().cancelSelectTrackByClick();
                    ActionManager.getInstance().getListener().updateCurrentFrame(new SXEditManager.UpdateListener() {
                        @Override
                        public void onUpdateFinish() {
                            TrackActionManager.getInstance().onTrackSelect(copyTrack, false);
                        }
                    });
                } else {
                    ToastUtil.showToast(mActivity, "超过最大层级限制");
                }

                break;

            case R.drawable.icon_jingxiang:
                currentSelectTrack = TrackActionManager.getInstance().getCurrentSelectTrack();
                // Mirroring changes only the selected track. It triggers no frame update or group
                // rebuild here.
                ActionManager.getInstance().getListener().horizontalFlip(currentSelectTrack);
                break;
            case R.drawable.icon_shanchu:
                currentSelectTrack = TrackActionManager.getInstance().getCurrentSelectTrack();
                ActionManager.getInstance().getListener().removeTrack(currentSelectTrack);
                // Deletion follows the same order as copy: remove, rebuild the group, clear the
                // selection, then redraw. Here the redraw has no completion callback.
                TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getTextStickerGroups(), 2);
                TrackActionManager.getInstance().cancelSelectTrackByClick();
                ActionManager.getInstance().getListener().updateCurrentFrame();
                break;
        }
    }

    private void showStickerFragment() {
        mActivity.showStickerFragment();
    }

    private void showAnimationStickerFragment() {
        mActivity.showAnimationStickerFragment();
    }
}
