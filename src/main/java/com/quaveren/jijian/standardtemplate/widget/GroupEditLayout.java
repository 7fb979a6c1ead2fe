/*
 * A collapsible group row: it inflates a title, an action button and a container, and callers add
 * fixed-height child layouts under the title. Adding a child puts an arrow icon on the title and
 * makes each title click toggle both the container's visibility and this view's own height. The
 * expanded height covers the title plus every child; the collapsed height covers the title alone.
 * The button's background, enabled state, listener and visibility are set through the delegate
 * methods.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupEditLayout extends FrameLayout implements GroupEditLayoutDelagate {
    private TextView tv_zuhe1_btn;
    private TextView tv_zuhe1;
    private LinearLayout container;
    private List<FrameLayout> childGroupEditLayouts = new ArrayList<>();
    /**
     * Starts expanded and is flipped by each title click, but only once at least one child has
     * been added.
     */
    private boolean ifExpand  = true;

    public GroupEditLayout(Context context) {
        this(context,null);
    }

    public GroupEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);

    }

    public GroupEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaching to this view lets the findViewById lookups below find the inflated title,
        // button and container.
        LayoutInflater.from(context).inflate(R.layout.layout_group_edit,this,true);
        tv_zuhe1_btn = findViewById(R.id.tv_zuhe1_btn);
        tv_zuhe1 = findViewById(R.id.tv_zuhe1);
        container = findViewById(R.id.container);
    }

    @Override
    public void setTitle(String title) {
        tv_zuhe1.setText(title);
    }

    @Override
    public void enableButton(boolean ifenable) {
        // Enabled shows the filled background and disabled shows the outline one, so the look
        // matches whether clicks are accepted.
        tv_zuhe1_btn.setBackgroundResource(ifenable ? R.drawable.bg_purple_corner_2 : R.drawable.bg_purple_outline);
        tv_zuhe1_btn.setEnabled(ifenable);
    }

    @Override
    public void setButtonListener(OnClickListener listener) {
        tv_zuhe1_btn.setOnClickListener(listener);

    }

    @Override
    public void hideButton() {
        tv_zuhe1_btn.setVisibility(View.GONE);

    }

    /**
     * Each call registers the title click listener again, replacing the previous one; every
     * version reads the shared flag and child list.
     */
    public void addLayout(FrameLayout layout){
        Drawable drawable = getResources().getDrawable(R.drawable.icon_zhedie_down);
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's own
        // minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_zuhe1.setCompoundDrawables(drawable, null, null, null);
        tv_zuhe1.setPadding(0,0,0,0);
        // Each child row gets a fixed 30dp height, which the expanded-height formula below relies
        // on.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.INSTANCE.dp2px(30f));
        container.addView(layout,layoutParams);
        childGroupEditLayouts.add(layout);
        // Clicking the title toggles between expanded (all children shown) and collapsed (title row only)
        tv_zuhe1.setOnClickListener(v -> {
            // XOR with true flips the flag between expanded and collapsed.
            ifExpand ^= true;
            Drawable drawableIF;
            if(ifExpand){
                drawableIF = getResources().getDrawable(R.drawable.icon_zhedie_down);
                container.setVisibility(View.VISIBLE);
                // One 30dp row for the title plus one per child, for example 2 children gives 30 ×
                // 3 = 90dp, converted to pixels.
                this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.INSTANCE.dp2px(30 * (childGroupEditLayouts.size() + 1f))));
            }else {
                drawableIF = getResources().getDrawable(R.drawable.icon_zhedie_left);
                container.setVisibility(View.GONE);
                // The collapsed height is the title row alone, and it replaces any earlier params
                // with LinearLayout ones.
                this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.INSTANCE.dp2px(30f)));
            }
            drawableIF.setBounds(0, 0, drawableIF.getMinimumWidth(), drawableIF.getMinimumHeight());
            tv_zuhe1.setCompoundDrawables(drawableIF, null, null, null);

        });
    }
}
