/*
 * Moves the selected picture-in-picture track to one of up to six layer levels. onLazyLoad finds
 * the track's current group, shows only the level buttons that make sense and selects the current
 * one. It relies on initView having already filled mButtons. A button tap takes the track out of
 * its group, deletes the group if it is left empty, and puts the track into a new group at the
 * chosen level, in both the edit manager and the listener's PIP list. It then refreshes the track
 * view and the frame.
 */
package com.quaveren.jijian.edit.fragment.clip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.listener.ActionListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;

import java.util.ArrayList;
import java.util.List;

public class PIPLevelFragment extends BaseFragment {
    private SXTrack mTrack;
    private SXEditManager mEditManager;
    private ActionListener mActionListener;
    private TextView mBtn1;
    private TextView mBtn2;
    private TextView mBtn3;
    private TextView mBtn4;
    private TextView mBtn5;
    private TextView mBtn6;
    private List<View> mButtons = new ArrayList<>();

    @Override
    protected void initView() {
        mBtn1 = findViewById(R.id.btn_1);
        mBtn2 = findViewById(R.id.btn_2);
        mBtn3 = findViewById(R.id.btn_3);
        mBtn4 = findViewById(R.id.btn_4);
        mBtn5 = findViewById(R.id.btn_5);
        mBtn6 = findViewById(R.id.btn_6);

        mButtons.add(mBtn1);
        mButtons.add(mBtn2);
        mButtons.add(mBtn3);
        mButtons.add(mBtn4);
        mButtons.add(mBtn5);
        mButtons.add(mBtn6);

        for (View button : mButtons) {
            button.setOnClickListener(mBtnListener);
        }
    }

    @Override
    protected void initListener() {
        findViewById(R.id.iv_submit).setOnClickListener(v -> ((EditActivity)mActivity).hideDetailFragment());
    }

    private View.OnClickListener mBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (View button : mButtons) {
                // Only the tapped button stays selected.
                button.setSelected(v.getId() == button.getId());
            }
            // Maps buttons 1–6 to level indexes 0–5.
            int index = 0;
            switch (v.getId()){
                case R.id.btn_1:
                    index = 0;
                    break;
                case R.id.btn_2:
                    index = 1;
                    break;
                case R.id.btn_3:
                    index = 2;
                    break;
                case R.id.btn_4:
                    index = 3;
                    break;
                case R.id.btn_5:
                    index = 4;
                    break;
                case R.id.btn_6:
                    index = 5;
            }
            boolean found = false; //是否找到当前track所在的组合
            SXTrackGroup currentSXTrackGroup = null;
            List<SXTrackGroup> pipGroups = mActionListener.getPIPGroups();
            // Finds the PIP group holding the selected track by equals, stopping at the first
            // match.
            for (SXTrackGroup sxTrackGroup : pipGroups) {
                List<SXTrack> tracks = sxTrackGroup.getTracks();//原始层级组合
                for (SXTrack track:tracks){
                    if (track.equals(mTrack)) {
                        currentSXTrackGroup = sxTrackGroup;
                        found = true;
                        break;
                    }
                }
                if (found)
                    break;
            }
            // An emptied group is deleted from the edit manager and dropped from the list. This
            // happens before the insert, so the index refers to the shortened list.
            currentSXTrackGroup.removeTrack(mTrack.getTrackId());
            if (currentSXTrackGroup.getTracks().size() == 0) {
                mEditManager.deleteGroup(currentSXTrackGroup.getGroupId());
                mActionListener.getPIPGroups().remove(currentSXTrackGroup);
            }

            /* 移动到新组合 */
            SXTrackGroup newSXTrackGroup = mEditManager.addNewGroupAt(index + 2);
            // The new group is created in the edit manager at level index + 2. The track keeps its
            // display time.
            newSXTrackGroup.addTrack(mTrack, mTrack.getDisplayTime());
            // For example, with groups [A],[B] and B moved to button 2: B's group empties and is
            // removed, leaving [A], and the new group is inserted at 1, giving [A],[B].
            mActionListener.getPIPGroups().add(index, newSXTrackGroup);
            TrackActionManager.getInstance().addTrackGroup(mActionListener.getPIPGroups(), 0);
            mActionListener.updateCurrentFrame();
        }
    };

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_pip_level;
    }

    @Override
    protected void onLazyLoad() {
        // Captures the track, listener and edit manager that the button handler later uses.
        mTrack = TrackActionManager.getInstance().getCurrentSelectTrack();
        mActionListener = ActionManager.getInstance().getListener();
        mEditManager = mActionListener.getEditManager();

        List<SXTrackGroup> pipGroups = mActionListener.getPIPGroups();

        int selectIndex = 0;
        // Scanning from the top, the count becomes one more than the highest non-empty group's
        // index, plus one more if the track shares its group. For example, [A],[B,C],[] with track
        // C gives 2, then 3, and selects index 1.
        int showButtonCount = -1;
        //把光标移动到当前的画中画组合的位置
        loop:
        for (int i = pipGroups.size() - 1; i >= 0; i--) {
            SXTrackGroup aGroup = pipGroups.get(i);
            List<SXTrack> tracks = aGroup.getTracks();
            if (showButtonCount <= 0 && tracks.size() > 0) {
                showButtonCount = i + 1;
            }

            for (SXTrack sxTrack : tracks) {
                if (sxTrack.equals(mTrack)) {
                    if (tracks.size() > 1) {
                        showButtonCount ++;
                    }
                    selectIndex = i;
                    break loop;
                }
            }
        }
        setMaxLevel(showButtonCount);

        // If the track is not found, the first button is selected.
        mButtons.get(selectIndex).setSelected(true);

    }

    /**
     * Hides every button from maxLevel on. A count of -1, when there are no groups, hides them
     * all.
     */
    private void setMaxLevel(int maxLevel) { //两个或者一个画中画层级能调整的选项只有两个或者一个
        for (int i = 0; i < mButtons.size(); i++) {
            View view = mButtons.get(i);
            view.setVisibility(i < maxLevel? View.VISIBLE : View.GONE);
        }
    }
}
