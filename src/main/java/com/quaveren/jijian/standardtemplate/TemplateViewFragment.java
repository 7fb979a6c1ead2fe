/*
 * Shows one asset group of the hosting TemplateEditActivity's template in a TemplateView, with a
 * matting toggle and two buttons that return to the group list. newInstance stores the group index
 * and matting flags in the arguments, and initArguments reads them back. The toggle turns on
 * immediately and reports to the activity through setMatting. Turning it off needs a tap on the
 * confirm overlay. The fragment must be hosted by TemplateEditActivity, since every callback casts
 * getActivity() to it.
 */
package com.quaveren.jijian.standardtemplate;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.standardtemplate.widget.TemplateView;

public class TemplateViewFragment extends BaseFragment implements View.OnClickListener {
    private int index;
    private FrameLayout btnKx;
    private FrameLayout viewKxConfirm;
    /**
     * Current matting state of this group, shown by btnKx's background.
     */
    private boolean ifMatting = false;
    /**
     * Decides only whether the matting button is visible.
     */
    private boolean ifUseMatting = false;

    public static TemplateViewFragment newInstance(int index, boolean ifMatting, boolean ifUseMatting) {
        TemplateViewFragment fragment = new TemplateViewFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("ifMatting", ifMatting);
        args.putBoolean("ifUseMatting", ifUseMatting);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        index = bundle.getInt("index");
        ifMatting = bundle.getBoolean("ifMatting");
        ifUseMatting = bundle.getBoolean("ifUseMatting");
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_template_view;
    }

    @Override
    protected void onLazyLoad() {

    }

    /**
     * Turns the toggle off locally and visually without calling setMatting, and needs initView to
     * have assigned btnKx.
     */
    public void unSelectKx() {
        ifMatting = false;
        btnKx.setBackgroundResource(R.drawable.bg_kx_not_select);
    }

    @Override
    protected void initView() {
        TemplateView canvas = new TemplateView(getActivity());
        canvas.setBackgroundColor(Color.BLACK);
        // The index must be a valid position in the activity's mTemplateModel.groups.
        canvas.setAssetGroup(((TemplateEditActivity) getActivity()).mTemplateModel.groups.get(index));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        FrameLayout view = findViewById(R.id.root);
        view.addView(canvas, params);
        btnKx = findViewById(R.id.btn_kx);
        if (!ifUseMatting) {
            btnKx.setVisibility(View.GONE);
        }
        // The background reflects the initial state even when the button is hidden.
        btnKx.setBackgroundResource(ifMatting ? R.drawable.bg_kx_select : R.drawable.bg_kx_not_select);
        viewKxConfirm = mRootView.findViewById(R.id.kx_confirm);
        findViewById(R.id.btn_kx_close).setOnClickListener(v -> {
            viewKxConfirm.setVisibility(View.GONE);
        });
        findViewById(R.id.btn_kx_cancel).setOnClickListener(v -> {
            viewKxConfirm.setVisibility(View.GONE);
        });
        // Confirming is the only path that turns matting off and reports it to the activity.
        findViewById(R.id.btn_kx_confirm).setOnClickListener(v -> {
            ifMatting = false;
            btnKx.setBackgroundResource(R.drawable.bg_kx_not_select);
            ((TemplateEditActivity) getActivity()).setMatting(index, ifMatting);
            viewKxConfirm.setVisibility(View.GONE);
        });
    }

    @Override
    protected void initListener() {
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        // Relies on btnKx having been assigned in initView.
        btnKx.setOnClickListener(v -> {
            // Turning matting off first shows the confirmation overlay; turning it on takes effect
            // at once.
            if (ifMatting) {
                viewKxConfirm.setVisibility(View.VISIBLE);
            } else {
                ifMatting = true;
                btnKx.setBackgroundResource(R.drawable.bg_kx_select);
                ((TemplateEditActivity) getActivity()).setMatting(index, ifMatting);
            }
        });
    }

    @Override
    public void onClick(View v) {
        ((TemplateEditActivity) getActivity()).setGroup(index);
        ((TemplateEditActivity) getActivity()).hideDetailFragment();
    }
}
