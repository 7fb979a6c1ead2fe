/*
 * Sets the volume of a media track passed in the fragment arguments, using a 0–200 seek bar that
 * maps to 0–2.0. Every progress change writes the volume straight to the track's audio, and
 * confirming only closes the panel.
 */
package com.quaveren.jijian.edit.fragment.clip;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXMediaTrack;

public class VolumeFragment extends BaseFragment {
    SeekBar seekBar;
    float volume = 1.0f;
    SXMediaTrack mediaTrack;
    @Override
    protected void initArguments(Bundle bundle) {
        // Unlike the other clip panels, the track comes from the "track" argument, not from the
        // current selection.
        mediaTrack = (SXMediaTrack) bundle.getSerializable("track");
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initView() {
        seekBar = mRootView.findViewById(R.id.seekBar);
        // A maximum of 200 allows boosting up to twice the original volume, and the end label
        // shows this maximum.
        seekBar.setMax(200);
        float volume = mediaTrack.getAudio().getVolume();
        // Truncated to a percentage, so 1.255 shows as 125.
        seekBar.setProgress((int)(volume * 100));

        TextView tv_seekbar_end = findViewById(R.id.tv_seekbar_end);
        tv_seekbar_end.setText(String.valueOf(seekBar.getMax()));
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
                // Runs on every progress change, including the programmatic ones. Progress 150,
                // for example, sets the volume to 1.5.
                volume = progress * 1.0f / 100;
                mediaTrack.getAudio().setVolume(volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_volume;
    }
}
