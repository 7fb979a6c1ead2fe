/*
 * Shows a slider that sets the selected audio track's volume live as it moves, from 0 to 2.0 in
 * steps of 0.01. The submit button only closes the detail panel, since each change has already
 * been written to the track.
 */
package com.quaveren.jijian.edit.fragment.audio;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXAudioTrack;

/**
 * 音量控制
 */
public class AudioVolumeFragment extends BaseFragment {
    SeekBar seekBar;
    float volume = 1f;
    private SXAudioTrack audioItem;

    @Override
    protected void initArguments(Bundle bundle) {
        // The track is read once here and then used by both the view setup and the slider
        // listener.
        audioItem = TrackActionManager.getInstance().getCurrentSelectAudio();
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_volume;
    }

    @Override
    protected void initView() {
        seekBar = mRootView.findViewById(R.id.seekBar);
        // A max of 200 lets volume reach twice the original level. The starting position is volume
        // times 100, so 1.0 sits at 100.
        seekBar.setMax(200);
        seekBar.setProgress((int) (audioItem.getVolume() * 100));

        TextView tv_seekbar_end = findViewById(R.id.tv_seekbar_end);
        // The label matches the max set above.
        tv_seekbar_end.setText("200");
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
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverts the starting mapping, so progress 150 gives volume 1.5.
                volume = 1f * progress / 100;
                audioItem.setVolume(volume);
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
