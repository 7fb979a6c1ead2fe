/*
 * Builds the audio menu's items and handles their clicks for the edit activity. The main list
 * covers adding, extracting and recording audio, and showSelectAudioMenu shows a six-item sub-menu
 * for a selected audio track. Each click passes through two switches: the first matches the
 * main-list icon ids and the second matches the sub-menu action names, and each item built here
 * matches only one of them. Track edits go through ActionManager's listener, and the resulting
 * audio groups and main tracks are then pushed into TrackActionManager.
 */
package com.quaveren.jijian.edit.menu;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.fragment.audio.AudioSpeedFragment;
import com.quaveren.jijian.edit.fragment.audio.AudioVolumeFragment;
import com.quaveren.jijian.edit.fragment.audio.FadInOutFragment;
import com.quaveren.jijian.edit.fragment.audio.MusicRecordFragment;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXMediaTrack;

import java.util.ArrayList;
import java.util.List;

public class AudioMenu implements OnActionClickListener {
    private static AudioMenu instance;
    private ArrayList<ActionItem> mAudioActions;
    private EditActivity mActivity;

    /**
     * As in the other menus, the activity is used only on first creation, so destroy must run
     * before a different activity can be bound.
     */
    public static AudioMenu getInstance(EditActivity activity) {
        if (instance == null) {
            instance = new AudioMenu(activity);
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    private AudioMenu(EditActivity activity) {
        mActivity = activity;
    }

    public ArrayList<ActionItem> getActionList() {
        mAudioActions = new ArrayList<>();
        mAudioActions.add(new ActionItem("添加音乐", R.drawable.icon_yinpin));
        mAudioActions.add(new ActionItem("提取音乐", R.drawable.icon_tiquyinyue));
        mAudioActions.add(new ActionItem("录音", R.drawable.icon_luyin));
        return mAudioActions;
    }
    public void showSelectAudioMenu(){
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem("音量", R.drawable.icon_yinliang));
        actions.add(new ActionItem("淡化", R.drawable.icon_danhua));
        actions.add(new ActionItem("分割", R.drawable.icon_fenge));
        actions.add(new ActionItem("删除", R.drawable.icon_shanchu));
        actions.add(new ActionItem("变速", R.drawable.icon_biansu));
        actions.add(new ActionItem("复制", R.drawable.icon_fuzhi));
        // The sub-menu is shown with this object as its click listener, under the tag selectAudio.
        mActivity.showSubMenu(actions, this,"selectAudio",1);
    }
    @Override
    public void onActionClick(ActionItem action) {
        switch (action.iconResId) {
            case R.drawable.icon_tiquyinyue:
                mActivity.extractAudio();
                break;
            case R.drawable.icon_luyin:
                showRecordFragment();
                break;
            case R.drawable.icon_yinpin:
                pickAudio();
                break;
            default:
                break;
        }
        // This switch runs for every click after the icon switch; names it does not list, such as
        // the main-list items, have no effect here.
        switch (action.actionName){
            //选中音频时的操作：音量、淡化、分割、删除、变速、复制
            case "音量":
                showFragment(new AudioVolumeFragment());
                break;
            case "淡化":
                showFragment(new FadInOutFragment());
                break;
            case "分割":
                SXAudioTrack splitTrack = TrackActionManager.getInstance().getCurrentSelectAudio();
                // splitAudio returns the right-hand piece or null, and the audio groups are
                // reloaded into the track manager only when a piece was returned.
                SXAudioTrack rightTrack = ActionManager.getInstance().getListener().splitAudio(splitTrack);
                if(rightTrack!=null){
                    TrackActionManager.getInstance().setAudioGroup(ActionManager.getInstance().getListener().getAudioGroups());
                }
                break;
            case "删除":
                SXAudioTrack track = TrackActionManager.getInstance().getCurrentSelectAudio();
                // The track is removed by its id; then the selection is cancelled, the audio
                // groups and the main video track are reloaded from the listener, and
                // updateCurrentFrame runs last.
                ActionManager.getInstance().getListener().removeAudioTrack(track.getTrackId());
                //直接删除 跳转回主菜单（和取消音频选择的逻辑基本相同 使用相同代码）
                TrackActionManager.getInstance().cancelSelectAudioByClick();
                TrackActionManager.getInstance().setAudioGroup(ActionManager.getInstance().getListener().getAudioGroups());
                //单独更新主视频轨
                ActionManager.getInstance().getListener().updateMainGroup();
                List<SXMediaTrack> mainTracks = ActionManager.getInstance().getListener().getMainTracks();
                // The main tracks are read again after updateMainGroup, so the track manager
                // receives the list as it stands after the removal.
                TrackActionManager.getInstance().addMainTrack(mainTracks);
                //更新底层
                ActionManager.getInstance().getListener().updateCurrentFrame();
                break;
            case "复制":
                SXAudioTrack copyTrack = TrackActionManager.getInstance().getCurrentSelectAudio();
                // copyAudioTrack returns the new copy or null; as with splitting, the audio groups
                // are refreshed only when a copy was returned.
                SXAudioTrack track1 = ActionManager.getInstance().getListener().copyAudioTrack(copyTrack);
                if(track1!=null){
                    //更新音频轨
                    TrackActionManager.getInstance().setAudioGroup(ActionManager.getInstance().getListener().getAudioGroups());
                }
                break;
            case "变速":
                showFragment(new AudioSpeedFragment());
                break;


        }


    }

    private void pickAudio() {
        // Opens the system picker over external audio media; the chosen item comes back to the
        // activity's onActivityResult with request code 9034.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        mActivity.startActivityForResult(intent, 9034);
    }

    private void showRecordFragment() {
        MusicRecordFragment musicRecordFragment = new MusicRecordFragment();
        mActivity.showMenuContainerFragment(musicRecordFragment);
    }

    private void showFragment(Fragment fragment) {
        mActivity.showMenuContainerFragment(fragment);
    }


}
