/*
 * Wraps an inflated switch layout and exposes its SwitchButton child, which is found by the id sb.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.quaveren.jijian.R;

public class SwitchButtonLayout extends FrameLayout {

    public SwitchButtonLayout(Context context) {
        this(context, null);
    }

    public SwitchButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.layout_switch_button, this, true);
    }

    public SwitchButton getSwitchButton() {
        // The child is looked up on each call rather than kept in a field, and the result is null
        // if the layout has no view with that id.
        return findViewById(R.id.sb);
    }
}
