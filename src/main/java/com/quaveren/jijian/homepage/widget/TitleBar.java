/*
 * Builds a fixed layout in code: a 48 dp square back button at the start and a white single-line
 * title centred over the whole bar, which is at least as tall as the button. By default, back
 * finishes the context only when that context is an Activity; setBackListener replaces this
 * action.
 */
package com.quaveren.jijian.homepage.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaveren.jijian.R;

/**
 * Top bar: a back button on the left and a centred title. Back finishes the host activity unless
 * setBackListener gives another action.
 */
public class TitleBar extends FrameLayout {

    private final ImageView backButton;
    private final TextView titleView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        backButton = new ImageView(context);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setImageResource(R.drawable.icon_fanhui);
        backButton.setOnClickListener(v -> {
            // When the view's context is not an Activity itself, for example a wrapper around one,
            // the default back does nothing.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        });
        addView(backButton, new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        // Centred on the whole bar rather than on the space after the button, so a long title can
        // run under the button.
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setMinimumHeight(size);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setBackButtonIcon(int resId) {
        backButton.setImageResource(resId);
    }

    public void setBackListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }
}
