/*
 * A compound view with a title and one action button, inflated from layout_child_group_edit and
 * driven through the GroupEditLayoutDelagate methods. The two-argument and one-argument
 * constructors chain to the three-argument one, so the views are always looked up before any
 * delegate method uses them.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaveren.jijian.R;

public class ChildGroupEditLayout extends FrameLayout implements GroupEditLayoutDelagate {
    /**
     * The action button and the title label; both are assigned in the constructor and used by
     * every delegate method.
     */
    private TextView tv_zuhe1_btn;
    private TextView tv_zuhe1;

    public ChildGroupEditLayout(Context context) {
        this(context, null);
    }

    @Override
    public void setTitle(String title) {
        tv_zuhe1.setText(title);
    }

    @Override
    public void enableButton(boolean enable) {
        // The background and the enabled flag change together, so a filled button is clickable and
        // an outlined one is not.
        tv_zuhe1_btn.setBackgroundResource(enable ? R.drawable.bg_purple_corner_2 : R.drawable.bg_purple_outline);
        tv_zuhe1_btn.setEnabled(enable);
    }

    @Override
    public void hideButton() {
        // GONE removes the button from the layout; no method here makes it visible again.
        tv_zuhe1_btn.setVisibility(GONE);
    }

    @Override
    public void setButtonListener(View.OnClickListener listener) {
        tv_zuhe1_btn.setOnClickListener(listener);
    }

    public ChildGroupEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChildGroupEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_child_group_edit, this, true);
        tv_zuhe1_btn = findViewById(R.id.tv_zuhe1_btn);
        tv_zuhe1 = findViewById(R.id.tv_zuhe1);
    }

}
