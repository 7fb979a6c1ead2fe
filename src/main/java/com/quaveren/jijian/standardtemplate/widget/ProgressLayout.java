/*
 * Shows three percentage sliders for width, height and thickness, each with a caption and a value
 * label, and can bind them so the width slider alone moves all three in proportion. The
 * constructor wires each slider to update its stored value and label and to report all three
 * slider positions. The bind toggle hides the other rows, computes ratios from the current values
 * and hands control to the width slider. A second tap puts X's own value back on the width slider.
 * hideZ leaves thickness out of bound mode and keeps its row hidden after unbinding.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaveren.jijian.R;

public class ProgressLayout extends FrameLayout {


    private TextView tvWidth, tvHeight, tvThickness;
    private TextView tvWidthValue, tvHeightValue, tvThicknessValue;
    private ProgressView progressViewHeight, progressViewWidth, progressViewThickness;
    private ConstraintLayout layoutHeight, layoutThickness;
    private TextView tvBanding;
    /**
     * Still false when the constructor body runs; only the bind toggle changes it.
     */
    private boolean ifBanding = false;
    /**
     * Gets the width slider's raw position, while progressListener gets all three slider
     * positions.
     */
    private OnProgressChanged widthProgressListener;
    private OnThreeProgressChanged progressListener;

    public void
    setWidthProgressListener(OnProgressChanged widthProgressListener) {
        this.widthProgressListener = widthProgressListener;
    }

    public void setProgressListener(OnThreeProgressChanged progressListener) {
        this.progressListener = progressListener;
    }

    public interface OnProgressChanged {
        public void onChanged(int value);
    }

    public interface OnThreeProgressChanged {
        public void onChanged(float[] value);
    }

    /**
     * Set only by hideZ; when true, bound mode ignores thickness and unbinding leaves the
     * thickness row hidden.
     */
    private boolean ifHideZ = false;


    public ProgressLayout(Context context, String num) {
        this(context, (AttributeSet) null);
        textX = num;
        textY = num;
        textZ = num;
        tvWidth.setText(num);
        tvThickness.setText(textY);
        tvHeight.setText(textZ);
    }

    /**
     * Until the String constructor or setTextX/Y/Z fill these they are null, and the bound-mode
     * caption concatenation prints "null".
     */
    private String textX, textY, textZ;

    public ProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_progress, this, true);
        tvBanding = findViewById(R.id.tv_banding);
        layoutHeight = findViewById(R.id.view_height);
        layoutThickness = findViewById(R.id.view_thickness);
        progressViewHeight = findViewById(R.id.progress_height);
        progressViewWidth = findViewById(R.id.progress_width);
        progressViewThickness = findViewById(R.id.progress_thickness);
        tvWidth = findViewById(R.id.tv_width);
        tvHeight = findViewById(R.id.tv_height);
        tvThickness = findViewById(R.id.tv_thickness);
        tvWidthValue = findViewById(R.id.tv_width_value);
        tvHeightValue = findViewById(R.id.tv_height_value);
        tvThicknessValue = findViewById(R.id.tv_thickness_value);

        if (ifBanding) {
            layoutHeight.setVisibility(GONE);
            layoutThickness.setVisibility(GONE);
        }

        progressViewWidth.setListener(progress -> {
            if (ifBanding) {
                // 得到每个占widthProgress的百分比
                int temProgress = (int) (progress / ratio1);
                // The int cast truncates: with ratio3 = 40/60, slider 41 gives 61.5, stored as 61.
                // progressX is only stored and shown; the width slider keeps its raw position.
                progressX = temProgress;
                progressY = (int) (progress / ratio2);
                progressViewHeight.setProgress(progressY);
                if (!ifHideZ) {
                    progressZ = (int) (progress / ratio3);
                    progressViewThickness.setProgress(progressZ);
                }
                if (ifHideZ) {
                    tvWidthValue.setText(progressX + "% " + progressY + "%");
                } else {
                    tvWidthValue.setText(progressX + "% " + progressY + "% " + progressZ + "%");

                }
            } else {
                progressX = (progress);
                tvWidthValue.setText(progress + "%");
            }
            if (widthProgressListener != null) {
                widthProgressListener.onChanged(progress);
            }
            if (progressListener != null) {
                // Reports slider positions, not progressX, so in bound mode the first entry is the
                // scaled width position and differs from progressX whenever ratio1 is not 1.
                progressListener.onChanged(new float[]{progressViewWidth.getProgress(), progressViewHeight.getProgress(), progressViewThickness.getProgress()});
            }
        });
        // Height and thickness rows are hidden while bound, so these listeners only store the
        // value, update their label and report.
        progressViewHeight.setListener(progress -> {
            progressY = progress;
            tvHeightValue.setText(progress + "%");

            if (progressListener != null) {
                progressListener.onChanged(new float[]{progressViewWidth.getProgress(), progressViewHeight.getProgress(), progressViewThickness.getProgress()});
            }
        });
        progressViewThickness.setListener(progress -> {
            progressZ = progress;
            tvThicknessValue.setText(progress + "%");
            if (progressListener != null) {
                progressListener.onChanged(new float[]{progressViewWidth.getProgress(), progressViewHeight.getProgress(), progressViewThickness.getProgress()});
            }
        });
        tvBanding.setOnClickListener(v -> {
            ifBanding = !ifBanding;
            if (ifBanding) {
                layoutHeight.setVisibility(GONE);
                layoutThickness.setVisibility(GONE);
                tvBanding.setText("取消绑定");
                if (ifHideZ) {
                    // While bound, the width row's caption and label stand for all the values, two
                    // or three of them depending on ifHideZ.
                    tvWidth.setText(textX + " " + textY);
                    tvWidthValue.setText(progressViewWidth.getProgress() + "% " + progressViewHeight.getProgress() + "%");
                } else {
                    tvWidth.setText(textX + " " + textY + " " + textZ);
                    tvWidthValue.setText(progressViewWidth.getProgress() + "% " + progressViewHeight.getProgress() + "% " + progressViewThickness.getProgress() + "%");
                }
                // Each ratio is min divided by its own value, and the width slider is set to min,
                // so every value scales from the smallest. E.g. X=40, Y=80, Z=60 gives ratios 1,
                // 0.5, 0.667 and slider 40; moving the slider to 50 gives 50, 100, 75. A zero
                // value is left out of min: its ratio is infinite, so it stays 0 while bound.
                int min = minAboveZero(progressX, progressY);
                if (!ifHideZ) {
                    min = minAboveZero(min, progressZ);
                    ratio1 = (min * 1f) / progressX;
                    ratio2 = (min * 1f) / progressY;
                    ratio3 = (min * 1f) / progressZ;
                } else {
                    ratio1 = (min * 1f) / progressX;
                    ratio2 = (min * 1f) / progressY;
                }
                // The slider starts at min, so each value divided by its ratio gives back its
                // current value.
                progressViewWidth.setProgress(min);

            } else {
                layoutHeight.setVisibility(VISIBLE);
                if (!ifHideZ) {
                    layoutThickness.setVisibility(VISIBLE);
                }
                tvBanding.setText("开启绑定");
                tvWidth.setText(textX);

                // This branch only runs after a binding, so ratio1 is set: the scaled width
                // position is turned back into X's own value and put on the slider. The height row
                // becomes visible even if hideHeight was called.
                progressX = ((int) (progressViewWidth.getProgress() / ratio1));
                progressViewWidth.setProgress(progressX);
                tvWidthValue.setText(progressX + "%");
                tvHeightValue.setText(progressViewHeight.getProgress() + "%");
                tvThicknessValue.setText(progressViewThickness.getProgress() + "%");
            }
        });


    }

    private float ratio1, ratio2, ratio3;
    private int progressX, progressY, progressZ;

    /** The smaller of the two values above zero, or 0 when neither is. */
    private static int minAboveZero(int a, int b) {
        // Examples: (0, 30) gives 30, (40, 80) gives 40, (-5, 0) gives 0.
        return a <= 0 ? Math.max(b, 0) : b <= 0 ? a : Math.min(a, b);
    }

    // 进度条最大值
    public void setProgressViewWidthMax(int max) {
        // Only the width slider's maximum changes.
        progressViewWidth.setMaxProgress(max);
    }

    public void setWidthProgress(int px) {
        progressX = px;
        progressViewWidth.setProgress(px);
        // The label reads the slider's progress back rather than using px, so it shows what the
        // slider holds after setProgress.
        tvWidthValue.setText(progressViewWidth.getProgress() + "%");
    }

    public void setTextX(String textX) {
        this.textX = textX;
        tvWidth.setText(textX);

    }

    public void setTextY(String textY) {
        this.textY = textY;
        tvHeight.setText(textY);


    }

    public void setTextZ(String textZ) {
        this.textZ = textZ;
        tvThickness.setText(textZ);
    }

    public void setHeightProgress(int px) {
        progressY = px;
        progressViewHeight.setProgress(px);
        tvHeightValue.setText(progressViewHeight.getProgress() + "%");
    }

    public void setThicknessProgress(int px) {
        progressZ = px;
        progressViewThickness.setProgress(px);
        tvThicknessValue.setText(progressViewThickness.getProgress() + "%");
    }

    // 隐藏高度
    public void hideHeight() {
        layoutHeight.setVisibility(GONE);
    }

    //  隐藏厚度
    public void hideThickness() {
        layoutThickness.setVisibility(GONE);
    }


    public void hideZ() {
        // Only the flag changes; hideThickness hides the row. A binding made before this call has
        // already put thickness into its ratios.
        ifHideZ = true;

    }

    // 不能绑定
    public void hideBindButton() {
        // With the toggle hidden, bound mode can't be entered, since only its click handler sets
        // ifBanding.
        tvBanding.setVisibility(GONE);
    }
}
