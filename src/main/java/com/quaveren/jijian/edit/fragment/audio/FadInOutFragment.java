/*
 * Edits the fade-in and fade-out durations of the selected audio track with two sliders. Each
 * slider scales its progress by 3/100, so 100 steps cover 0 to 3.0. Each slider writes its
 * duration to the track as it moves, and submit just closes the detail panel. Every track access
 * is guarded, so with no selected track the sliders still move but change nothing.
 */
package com.quaveren.jijian.edit.fragment.audio;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXAudioTrack;

/**
 * 片头片尾淡入淡出
 */
public class FadInOutFragment extends BaseFragment {
    SeekBar seekBarIn;
    SeekBar seekBarOut;

    /**
     * Looked up once when arguments are set up; it may be null, hence the checks below.
     */
    SXAudioTrack audioItem;

    @Override
    protected void initArguments(Bundle bundle) {
        audioItem = TrackActionManager.getInstance().getCurrentSelectAudio();
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_fadinout;
    }

    @Override
    protected void initView() {
        seekBarOut = mRootView.findViewById(R.id.seekBarOut);
        seekBarIn = mRootView.findViewById(R.id.seekBarIn);
        if (audioItem != null) {
            // Converts duration to position and truncates. For example, a fade-in of 1.5 gives
            // 1.5*100/3 = 50.
            seekBarIn.setProgress((int) (audioItem.getFadeInDuration() * 100 / 3));
            seekBarOut.setProgress((int) (audioItem.getFadeOutDuration() * 100 / 3));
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
        mRootView.findViewById(R.id.iv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackActionManager.getInstance().hideDetailFragment();
            }
        });
        seekBarOut.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioItem != null) {
                    // Converts position back to duration, the inverse of the load mapping:
                    // progress 50 gives 1.5.
                    audioItem.setFadeOutDuration(progress * 3.0f / 100.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBarIn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioItem != null) {
                    // Uses the same scale as the fade-out slider, so both fades share one 0 to 3.0
                    // range.
                    audioItem.setFadeInDuration(progress * 3.0f / 100.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
