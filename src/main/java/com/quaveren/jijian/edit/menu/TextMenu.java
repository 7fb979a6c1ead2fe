/*
 * Handles the text actions. getActionList supplies the single new-text entry, and
 * showSelectTextTextMenu shows a six-item submenu for a selected text track, with this object as
 * listener. onActionClick switches on the icon id. The creation item adds a track and opens the
 * text fragment at type 0 only on success, and the style, bubble and animation items open it at
 * types 1 to 3. Copy, delete and split act on TrackActionManager's current selection through the
 * ActionManager listener and then rebuild the text/sticker track group. One instance is kept
 * statically until destroy() clears it.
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
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.SXTrack;

import java.util.ArrayList;

public class TextMenu implements OnActionClickListener {
    private static TextMenu instance;
    private EditActivity mActivity;
    private ArrayList<ActionItem> mTextActions;

    private TextMenu(EditActivity activity) {
        this.mActivity = activity;
    }

    public static TextMenu getInstance(EditActivity activity) {
        if (instance == null) {
            instance = new TextMenu(activity);
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public ArrayList<ActionItem> getActionList() {
        mTextActions = new ArrayList<>();
        mTextActions.add(new ActionItem("新建文本", R.drawable.icon_xinjianwenben));
        return mTextActions;
    }

    @Override
    public void onActionClick(ActionItem item) {
        SXTrack currentSelectTrack;
        switch (item.iconResId) {
            case R.drawable.icon_xinjianwenben:
                // Fragment type 0 opens only when createNewTextTrack returned true. A failed add
                // ends after its toast, with no fragment shown.
                if (createNewTextTrack())
                    showFragment(0);
                break;
            case R.drawable.icon_yangshi:
                showFragment(1);
                break;
            case R.drawable.icon_qipao:
                showFragment(2);
                break;
            case R.drawable.icon_donghua:
                showFragment(3);
                break;
            case R.drawable.icon_fuzhi:
                currentSelectTrack = TrackActionManager.getInstance().getCurrentSelectTrack();
                // When copyTrack returns null, nothing else happens in this branch: no group
                // rebuild, no selection change and no message.
                SXTrack copyTrack = ActionManager.getInstance().getListener().copyTrack(currentSelectTrack);
                if (copyTrack != null) {
                    TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getTextStickerGroups(), 2);
                    TrackActionManager.getInstance().cancelSelectTrackByClick();
                    // The copy is selected inside the callback so that the selection happens after
                    // the redraw finishes.
                    ActionManager.getInstance().getListener().updateCurrentFrame(new SXEditManager.UpdateListener() {
                        @Override
                        public void onUpdateFinish() {
                            TrackActionManager.getInstance().onTrackSelect(copyTrack, false);
                        }
                    });

                }
                break;
            case R.drawable.icon_shanchu:
                currentSelectTrack = TrackActionManager.getInstance().getCurrentSelectTrack();
                ActionManager.getInstance().getListener().removeTrack(currentSelectTrack);
                TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getTextStickerGroups(), 2);
                TrackActionManager.getInstance().cancelSelectTrackByClick();

                ActionManager.getInstance().getListener().updateCurrentFrame();

                break;
            case R.drawable.icon_fenge:
                currentSelectTrack = TrackActionManager.getInstance().getCurrentSelectTrack();
                // Split rebuilds the track group whether or not splitTrack produced a new track.
                // It then selects the new track with true, where the other calls here pass false,
                // and it requests no frame update.
                SXTrack curNewTrack = ActionManager.getInstance().getListener().splitTrack(currentSelectTrack);
                TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getTextStickerGroups(), 2);
                if (curNewTrack != null) {
                    TrackActionManager.getInstance().onTrackSelect(curNewTrack, true);
                }
                break;
        }
    }


    private boolean createNewTextTrack() {
        // The new track starts with the text passed here. On success, the frame is redrawn before
        // the group is rebuilt and the track is selected. A null result shows a toast and returns
        // false.
        SXTextTrack sxTextTrack = ActionManager.getInstance().getListener().addTextTrack("输入文字");
        if (sxTextTrack != null) {
            ActionManager.getInstance().getListener().updateCurrentFrame();
            TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getTextStickerGroups(), 2);
            TrackActionManager.getInstance().onTrackSelect(sxTextTrack, false);
            return true;
        }

        ToastUtil.showToast(mActivity, "添加失败");
        return false;
    }

    public void showSelectTextTextMenu() {
        // Unlike the other lists in these menus, this one is a local and is not kept in a field.
        ArrayList<ActionItem> mSelectTextActions = new ArrayList<>();
        mSelectTextActions.add(new ActionItem("样式", R.drawable.icon_yangshi));
        mSelectTextActions.add(new ActionItem("气泡", R.drawable.icon_qipao));
        mSelectTextActions.add(new ActionItem("动画", R.drawable.icon_donghua));
        mSelectTextActions.add(new ActionItem("复制", R.drawable.icon_fuzhi));
        mSelectTextActions.add(new ActionItem("删除", R.drawable.icon_shanchu));
        mSelectTextActions.add(new ActionItem("分割", R.drawable.icon_fenge));
        mActivity.showSubMenu(mSelectTextActions, this, "selectText", 1);
    }

    private void showFragment(int fragmentType) {
        mActivity.showTextFragment(fragmentType);
    }


}
