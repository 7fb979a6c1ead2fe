/*
 * Export settings panel: one slider picks a frame rate and another a resolution level, and the
 * export button passes both to the host EditActivity. The fragment casts its activity to
 * EditActivity, so it only works when hosted there. Moving the resolution slider changes a short
 * tip text. The close button asks the activity to hide this detail panel.
 */
package com.quaveren.jijian.edit.fragment.export;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;

public class ExportFragment extends BaseFragment {
    private SeekBar seekBarFps;
    private SeekBar seekBarResolution;
    private TextView tvExportTips;

    @Override
    protected int initRootView() {
        return R.layout.fragment_export;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected void initView() {
        seekBarFps = mRootView.findViewById(R.id.seekbar_fps);
        seekBarResolution = mRootView.findViewById(R.id.seekbar_resolution);
        tvExportTips = mRootView.findViewById(R.id.export_tips);
        mRootView.findViewById(R.id.btn_export).setOnClickListener(v -> {
            // Slider positions are read only when the button is clicked. The fps position is
            // turned into frames per second, but the resolution position is passed on as a raw
            // index.
            int fpsIndex = seekBarFps.getProgress();
            int resolutionIndex = seekBarResolution.getProgress();
            ((EditActivity)mActivity).export(resolutionIndex, getFps(fpsIndex));
        });
        mRootView.findViewById(R.id.fragment_close).setOnClickListener(v -> ((EditActivity)mActivity).hideDetailFragment());
    }

    /**
     * Maps the fps slider position to frames per second: 0→10, 1→15, 2→20, 3→25, 4→30. Any other
     * position, e.g. 7 or -1, falls back to 25.
     */
    private int getFps(int progress) {
        switch (progress) {
            case 0:
                return 10;
            case 1:
                return 15;
            case 2:
                return 20;
            case 3:
                return 25;
            case 4:
                return 30;
        }
        return 25;
    }

    @Override
    protected void initListener() {
        seekBarResolution.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only positions 0 to 2 have a tip; any other position leaves the previous tip
                // text showing.
                if (progress == 0) {
                    tvExportTips.setText("高速传输");
                } else if (progress == 1) {
                    tvExportTips.setText("日常观看");
                } else if (progress == 2) {
                    tvExportTips.setText("高清视频");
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

    @Override
    protected void onLazyLoad() {

    }
}
