/*
 * A color picker built from two GradientView panels, a swatch and a hex label. The bottom panel is
 * linked to the top one with setBrightnessGradientView. Each color that the top panel reports
 * updates the swatch, the label, the stored color and the listener, in that order. setColor passes
 * a color to the bottom panel, and getColor returns the last color the top panel reported, which
 * is 0 before any report.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.quaveren.jijian.R;

public class ColorPickerLayout extends FrameLayout {
    private GradientView mTop;
    private GradientView mBottom;
    private CardView colorView;
    private TextView tvColor;
    private int color;
    private OnColorChanged mListener;

    public interface OnColorChanged {
        void onChanged(int color);
    }


    public ColorPickerLayout(Context context) {
        this(context, null);
    }

    public ColorPickerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_color_picker, this, true);
        mTop = findViewById(R.id.top);
        mBottom = findViewById(R.id.bottom);
        colorView = findViewById(R.id.view_color);
        tvColor = findViewById(R.id.tv_color);
        // This link is made before the listener is set; it passes the top panel to the bottom one
        // so the two can work together.
        mBottom.setBrightnessGradientView(mTop);
        mTop.setOnColorChangedListener(new GradientView.OnColorChangedListener() {
            @Override
            public void onColorChanged(GradientView view, int color) {
                colorView.setCardBackgroundColor(color);
                // Drop the alpha byte to show the color as #RRGGBB
                tvColor.setText("#" + Integer.toHexString(color).substring(2));
                ColorPickerLayout.this.color = color;
                if (mListener != null) mListener.onChanged(color);
            }
        });
    }

    /**
     * The color goes to the bottom panel only; the stored color and the listener change only when
     * the top panel reports a color.
     */
    public void setColor(int color) {
        mBottom.setColor(color);
    }

    public int getColor() {
        return color;
    }

    public void setListener(OnColorChanged listener) {
        mListener = listener;
    }

    /**
     * This only attaches the click handler; any reset of the color is up to the caller, for
     * example through setColor.
     */
    public void setResetListener(View.OnClickListener listener) {
        findViewById(R.id.tv_reset).setOnClickListener(listener);
    }
}
