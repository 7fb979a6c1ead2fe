/*
 * Adjusts the selected render track's opacity with a 0–100 seek bar and applies each drag step
 * live through the ActionListener. The submit button only closes the panel.
 */
package com.quaveren.jijian.edit.fragment.clip;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXRenderTrack;

public class OpacityFragment extends BaseFragment {
    private SeekBar seekBar;
    private SXRenderTrack currentTrack;

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initView() {
        seekBar = findViewById(R.id.seekBar);
        seekBar.setMax(100);
        currentTrack = (SXRenderTrack)TrackActionManager.getInstance().getCurrentSelectTrack();
        float opacity = currentTrack.getOpacity();
        // The opacity is scaled to a percentage and truncated, so 0.555 shows as 55.
        seekBar.setProgress((int)(opacity*100));
    }

    @Override
    protected void initListener() {
        // Setting a listener makes the root clickable, so taps on empty areas are consumed here
        // instead of reaching views beneath it.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the opacity, so programmatic progress updates do not
                // write back to the track.
                if (fromUser) {
                    ActionManager.getInstance().getListener().setOpacity(currentTrack, progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.iv_submit).setOnClickListener(v -> {
            TrackActionManager.getInstance().hideDetailFragment();
        });
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_opacity;
    }
}
