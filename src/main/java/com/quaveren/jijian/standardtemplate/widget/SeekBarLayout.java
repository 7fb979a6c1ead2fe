/*
 * A labelled slider is built from an inflated layout holding a name text, a SeekBar and a value
 * text. Each progress change of the SeekBar, whether from the user or from code, updates the value
 * text and is forwarded to an optional listener. setProgress also writes the text itself.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaveren.jijian.R;

public class SeekBarLayout extends FrameLayout {
    private TextView tvName;
    private SeekBar seekBar;
    private TextView tvValue;

    public void setListener(OnProgressChanged mListener) {
        this.mListener = mListener;
    }

    private OnProgressChanged mListener;

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public interface OnProgressChanged {
        void onChanged(int progress);
    }

    public SeekBarLayout(Context context) {
        this(context, null);
    }

    public SeekBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.layout_seekbar, this, true);
        tvName = findViewById(R.id.tv_name);
        seekBar = findViewById(R.id.seekbar);
        tvValue = findViewById(R.id.tv_seekbar_value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so programmatic changes made through setProgress also
                // reach mListener.
                tvValue.setText(progress + "");
                if (mListener != null) {
                    mListener.onChanged(progress);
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

    public void setText(String s) {
        tvName.setText(s);
    }

    public int getValue() {
        return seekBar.getProgress();
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        // The text is also written here so it is set even when the value is unchanged and the
        // SeekBar raises no change callback.
        tvValue.setText(progress + "");
    }
}
