/*
 * Lets the user choose a playback speed for the selected media track on a seek bar, and applies it
 * when the user confirms. initView reads the track's current speed through the ActionListener and
 * turns it into a slider position with getProgress. The submit handler turns the slider back into
 * a speed with getMySpeed and asks the listener to change the speed. On success it sets the audio
 * pitch from the checkbox, then refreshes the main track, the picture-in-picture groups and the
 * playhead. Both mapping methods split the 0–100 range into the same five bands, so a change to
 * one must be matched in the other.
 */
package com.quaveren.jijian.edit.fragment.clip;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.listener.ActionListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.sxedit.SXAudio;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXTrack;

public class ChangeSpeedFragment extends BaseFragment {
    SeekBar seekBar;
    ImageView iv_submit;
    CheckBox checkbox;
    float origSpeed;

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initView() {
        seekBar = mRootView.findViewById(R.id.seekBar);
        iv_submit = mRootView.findViewById(R.id.iv_submit);
        checkbox = mRootView.findViewById(R.id.checkbox);

        // initView needs the selected track to be an SXMediaTrack, since it casts the track
        // without checking its type.
        SXTrack currentSelectTrack = TrackActionManager.getInstance().getCurrentSelectTrack();
        ActionListener listener = ActionManager.getInstance().getListener();
        SXMediaTrack sxMediaTrack = (SXMediaTrack) currentSelectTrack;
        float speed = listener.getSpeed(sxMediaTrack);
        origSpeed = speed;
        int progress = getProgress(speed);
        seekBar.setProgress(progress);
        // The checkbox starts checked whenever the pitch differs from 1. This matches submit,
        // which sets the pitch to the speed when the box is checked and to 1 when it is not.
        if (sxMediaTrack.getAudio().getPitch() != 1) {
            checkbox.setChecked(true);
        }
    }

    @Override
    protected void initListener() {
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Toggling the box only shows a toast; its state is read when the user confirms.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ToastUtil.showToast(getContext()," 声音变调");
            }
        });

        iv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speed is applied only on confirm, not while the user drags the slider.
                int progress = seekBar.getProgress();
                double changeSpeed = getMySpeed(progress);

                if (TrackActionManager.getInstance().getCurrentSelectTrack() != null) {
                    if (TrackActionManager.getInstance().getCurrentSelectTrack() instanceof SXMediaTrack) {
                        SXMediaTrack sxMediaTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
                        ActionListener listener = ActionManager.getInstance().getListener();
                        boolean change = listener.changeSpeed(sxMediaTrack, (float) changeSpeed);
                        // The pitch is touched only after the listener accepts the new speed. A
                        // refused speed leaves the audio as it was and shows a toast.
                        if (change) {
                            SXAudio audio = sxMediaTrack.getAudio();
                            if (checkbox.isChecked()) {
                                // The pitch follows the speed ratio, so a 2x speed gives pitch 2.
                                // Unchecked, the pitch is reset to 1.
                                audio.setPitch((float) changeSpeed);
                            } else {
                                audio.setPitch(1);
                            }
                            // The main group is rebuilt first, then its tracks and the PIP groups
                            // are pushed back into the track view, and playback is moved to the
                            // start.
                            ActionManager.getInstance().getListener().updateMainGroup();
                            TrackActionManager.getInstance().addMainTrack(ActionManager.getInstance().getListener().getMainTracks());
                            TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getPIPGroups(), 0);
                            ActionManager.getInstance().getListener().seekTo(0);
                        } else {
                            ToastUtil.showToast(getContext()," 变速超出边界");
                        }
                    }
                }
                // The panel closes in every case, including when no track is selected or the speed
                // was refused.
                TrackActionManager.getInstance().hideDetailFragment();
            }
        });
    }

    /**
     * Maps slider 0–100 to a speed in five bands: 0–20 gives 0.1–1, 20–40 gives 1–2, 40–60 gives
     * 2–5, 60–80 gives 5–10 and 80–100 gives 10–110. For example, 50 gives 2 + 10*3/20 = 3.5 and
     * 90 gives 10 + 10*100/20 = 60. Progress 0 is raised to the 0.1 floor, and values above 100
     * return the 0.1 default.
     */
    private double getMySpeed (int progress) {
        double changeSpeed = 0.1;
        if(progress <= 20) {
            changeSpeed = Math.max(0.1, progress * 1.0f / 20);
        } else if (progress <= 40) {
            changeSpeed = 1 + (progress - 20) * 1.0f / 20;
        } else if (progress <= 60) {
            changeSpeed = 2 + (progress - 40) * 3.0f / 20;
        }  else if (progress <= 80) {
            changeSpeed = 5 + (progress - 60) * 5.0f / 20;
        }  else if (progress <= 100) {
            changeSpeed = 10 + (progress - 80) * 100.0f / 20;
        }
        return changeSpeed;
    }

    /**
     * Approximate inverse of getMySpeed, truncated to int. For example, speed 3.5 gives 40 +
     * 1.5/3*20 = 50, and 0.5 gives 10. Speeds above 110 give 100.
     */
    private int getProgress (double speed) {
        // Small speeds truncate toward 0. For example, 0.05 gives progress 1, and getMySpeed maps
        // 1 back to 0.1 because of its floor.
        int res = 0;
        if (speed <= 1.0) {
            res = (int) (speed * 1 * 20);
        } else if (speed <= 2.0) {
            res = (int) (20 + (speed - 1.0) * 1 * 20);
        } else if (speed <= 5.0) {
            res = (int) (40 + (speed - 2.0) / 3.0 * 20);
        } else if (speed <= 10) {
            res = (int) (60 + (speed - 5.0) / 5 * 20);
        } else if (speed <= 110) {
            res = (int) (80 + (speed - 10) / 100 * 20);
        } else {
            res = 100;
        }
        return res;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_change_speed;
    }
}
