/*
 * Lets the user choose a playback speed for the selected audio track on a slider, then applies it
 * on submit. The slider position and the speed are linked by two matching piecewise mappings,
 * getMySpeed and getProgress. The view loads the track's current speed and pitch state. The submit
 * click writes speed and pitch back, refreshes the audio groups from the action listener and
 * closes the detail panel.
 */
package com.quaveren.jijian.edit.fragment.audio;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXTrackGroup;

import java.util.List;

/**
 * 音频变速
 */
public class AudioSpeedFragment extends BaseFragment {
    SeekBar seekBar;
    ImageView iv_submit;
    CheckBox checkbox;

    private SXAudioTrack audioItem;

    float origSpeed;

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_change_speed;
    }

    @Override
    protected void initView() {
        seekBar = mRootView.findViewById(R.id.seekBar);
        iv_submit = mRootView.findViewById(R.id.iv_submit);

        checkbox = mRootView.findViewById(R.id.checkbox);
        checkbox.setVisibility(View.VISIBLE);

        audioItem = TrackActionManager.getInstance().getCurrentSelectAudio();
        float speed = audioItem.getSpeed();
        origSpeed = speed;
        seekBar.setProgress(getProgress(speed));

        // The checkbox starts checked when the track's pitch has already moved off 1.0, which the
        // submit handler treats as pitch following speed.
        if (audioItem.getPitch() != 1.0f) {
            checkbox.setChecked(true);
        }
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initListener() {
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        iv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = seekBar.getProgress();
                double mySpeed = getMySpeed(progress);
                audioItem.setSpeed((float) mySpeed);
                // Checked ties pitch to the new speed, and unchecked resets pitch to 1.0.
                audioItem.setPitch(checkbox.isChecked() ? (float) mySpeed : 1.0f);
                List<SXTrackGroup> groups = ActionManager.getInstance().getListener().getAudioGroups();
                TrackActionManager.getInstance().setAudioGroup(groups);
                TrackActionManager.getInstance().hideDetailFragment();
            }
        });
    }

    /**
     * Maps slider position to speed in five linear segments of 20 steps each, so low speeds get
     * finer control. For example, 50 gives 2 + 10*3/20 = 3.5, and 100 gives 10 + 100 = 110.
     * Positions above 100 keep the starting value of 0.1.
     */
    private double getMySpeed(int progress) {
        double s = 0.1;
        if (progress <= 20) {
            s = 0.1 + 1f * progress / 20;
        } else if (progress <= 40) {
            s = 1f + 1f * (progress - 20) / 20;
        } else if (progress <= 60) {
            s = 2f + (progress - 40) * 3f / 20;
        } else if (progress <= 80) {
            s = 5f + 5f * (progress - 60) / 20;
        } else if (progress <= 100) {
            s = 10f + 100f * (progress - 80) / 20;
        }
        return s;
    }

    /**
     * Inverts getMySpeed segment by segment and truncates to an int. For example, 3.5 gives
     * (1.5/3)*20 + 40 = 50, which maps back to 3.5. Speeds above 100 fall to 0.1, which truncates
     * to 0.
     */
    private int getProgress(double s) {
        double p = 0;
        if (s <= 1) {
            p = (s - 0.1) * 20;
        } else if (s <= 2) {
            p = (s - 1.0) * 1.0 * 20 + 20;
        } else if (s <= 5) {
            p = (s - 2.0) / 3.0 * 20 + 40;
        } else if (s <= 10) {
            p = (s - 5.0) / 5.0 * 20 + 60;
        } else if (s <= 100) {
            p = (s - 10.0) / 100.0 * 20 + 80;
        } else {
            p = 0.1;
        }
        return (int) p;
    }
}
