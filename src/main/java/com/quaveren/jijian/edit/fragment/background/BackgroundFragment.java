/*
 * Shows a horizontal row of background choices for the editor: solid colours or canvas styles,
 * chosen by the "type" argument. Taps on a row item come back through onActionClick. In colour
 * mode it resolves the colour resource and sets it on the edit manager. In style mode it removes
 * the background or opens a media picker whose result goes to the activity. The submit button
 * sends a fixed action with id background_color_selected to the listener held by the base class,
 * so the host decides what finishing the panel means.
 */
package com.quaveren.jijian.edit.fragment.background;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.BackgroundAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.MediaHelper;
import com.quaveren.sxedit.SXEditManager;

import java.util.ArrayList;

public class BackgroundFragment extends BaseFragment<OnActionClickListener> implements OnActionClickListener {

    /**
     * Either "color" or "style". showItem builds rows and onActionClick reacts only for these two
     * values, so any other value gives an empty row whose taps are ignored.
     */
    private String type;
    private RecyclerView mItem1_recycler;
    /**
     * Rebuilt from scratch on each showItem call, so entries never accumulate.
     */
    private ArrayList<ActionItem> itemArrayList;
    private TextView tvBottom;

    @Override
    protected int initRootView() {
        return R.layout.fragment_background;
    }

    @Override
    protected void initArguments(Bundle arguments) {
        // Read from the key "type"; the same value picks the row contents, the bottom title and
        // the click handling.
        type = arguments.getString("type");
    }

    @Override
    protected void initView() {
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        tvBottom = mRootView.findViewById(R.id.tv_bottom_title);
        // Only style mode changes the title; colour mode keeps whatever text the layout defines.
        if("style".equals(type)){
            tvBottom.setText("画布样式");
        }
        showItem();
    }

    @Override
    protected void initListener() {
        mRootView.setOnClickListener(v -> {
            //防止穿透
        });
        mRootView.findViewById(R.id.iv_submit).setOnClickListener(v -> {
            if (listener != null) {
                // The title and icon are display values only; the listener tells this completion
                // apart from other actions by the fixed id set below.
                ActionItem actionItem = new ActionItem("完成",R.drawable.icon_wancheng);
                actionItem.id = "background_color_selected";
                listener.onActionClick(actionItem);
            }
        });
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    public void onActionClick(ActionItem action) {
        // The same ActionItem type serves both modes, so the panel type, not the item, decides how
        // a tap is handled.
        if("color".equals(type)){
            applyBgColor(action);
        }else if("style".equals(type)){
            onStyleClick(action);
        }
    }

    private void onStyleClick(ActionItem action) {
        // Style items are told apart by their icon resource, which showItem sets to one of the two
        // cases here; any other icon is ignored.
        switch (action.iconResId){
            case R.drawable.icon_wu:
                // The background is removed first and the current frame redrawn afterwards, so the
                // preview shows the change at once.
                ActionManager.getInstance().getListener().removeBackground();
                ActionManager.getInstance().getListener().updateCurrentFrame();
                break;
            case R.drawable.icon_add:
                // The request code identifies this pick when the activity gets the result. The
                // detail panel is closed right after the picker opens.
                MediaHelper.chooseOneVideoOrPicture(mActivity,EditActivity.CODE_SEL_BG_MEDIA);
                //隐藏二级菜单
                TrackActionManager.getInstance().hideDetailFragment();
                break;
        }
    }

    /**
     * 添加背景颜色
     * @param action
     */
    private void applyBgColor(ActionItem action) {
        // In colour mode iconResId holds a colour resource rather than a drawable, so it is
        // resolved to a packed colour int before being handed to the engine.
        int color = getResources().getColor(action.iconResId);
        SXEditManager sxEditManager = ActionManager.getInstance().getListener().getEditManager();
        // Setting the colour alone does not refresh the preview; updateCurrentFrame redraws the
        // frame with it.
        sxEditManager.setBackgroundColor(color);
        sxEditManager.updateCurrentFrame();
    }

    private void showItem() {
        itemArrayList = new ArrayList<>();
        // Colour mode lists eighteen colour resources in fixed order; style mode lists two icons,
        // which onStyleClick matches by resource id.
        switch (type){
            case "color":
                itemArrayList.add(new ActionItem("color0", R.color.bg_color_alpha,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_1,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_2,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_3,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_4,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_5,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_6,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_7,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_8,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_9,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_10,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_11,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_12,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_13,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_14,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_15,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_16,"resId"));
                itemArrayList.add(new ActionItem("color1", R.color.bg_color_17,"resId"));
                break;
            case "style":
                itemArrayList.add(new ActionItem("color0", R.drawable.icon_wu,"resId"));
                itemArrayList.add(new ActionItem("color1", R.drawable.icon_add,"resId"));
                break;
        }
        // The adapter gets the same type string, and this fragment as its click listener, so taps
        // on any row reach onActionClick above.
        BackgroundAdapter backgroundAdapter = new BackgroundAdapter(mActivity,type);
        backgroundAdapter.updateData(itemArrayList);
        backgroundAdapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(backgroundAdapter);
        // Horizontal and not reversed, so items run left to right in list order.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mActivity,LinearLayoutManager.HORIZONTAL, false);
        mItem1_recycler.setLayoutManager(mLinearLayoutManager);
    }

}
