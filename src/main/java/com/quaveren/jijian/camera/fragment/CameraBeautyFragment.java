/*
 * Beauty panel for the camera screen: a horizontal list picks which skin or face setting the
 * single seek bar edits, and each seek bar move writes the converted value straight into the
 * camera template reached through CameraActivity. The fragment keeps its own copy of every
 * setting, loaded from the template when the list is built, so choosing an item can place the seek
 * bar from that copy. Choosing the reset item hides the seek bar and writes defaults back; the
 * finish button or a tap on the root view asks the activity to hide the panel.
 */
package com.quaveren.jijian.camera.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.camera.CameraActivity;
import com.quaveren.jijian.camera.adapter.BeautyAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;

import java.util.ArrayList;
import java.util.List;

public class CameraBeautyFragment extends BaseFragment implements View.OnClickListener, OnActionClickListener {
    private TextView tvSeekBar;
    private SeekBar seekBar;
    private RecyclerView recyclerView;
    private BeautyAdapter beautyAdapter;
    private ImageView ivBeautyFinish;
    /**
     * Set in initRecycle; every seek bar move and click goes through it to reach the camera
     * template.
     */
    private CameraActivity cameraActivity;

    /**
     * Local copies of the template's beauty values, used to place the seek bar when an item is
     * chosen; these initial values match resetBeauty's defaults but are replaced from the template
     * in initRecycle.
     */
    private int white = 50;
    private int blur = 50;
    /**
     * smallChin and smallFace are float because they come from 1.5 * progress - 50, which can
     * leave a half step.
     */
    private float smallChin = 0;
    private int bigEye = 0;
    private int chinStrength = 0;
    private float smallFace = 0;
    private int smallMouth = 0;
    private int noseStrength = 0;
    private int noseWidth = 0;
    private int foreHeadStrength = 0;

    //默认
    private String mCurrentBeauty = "重置";

    private List<ActionItem> list = new ArrayList<>();

    @Override
    protected int initRootView() {
        return R.layout.fragment_camera_beauty;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    private void initRecycle() {
        // The reset item is the only one with icon 0, and onActionClick uses that icon to tell it
        // apart; every item has an empty actionType, which onActionClick requires before acting.
        list.add(new ActionItem("重置", 0, ""));
        list.add(new ActionItem("磨皮", R.drawable.icon_mopi, ""));
        list.add(new ActionItem("美白", R.drawable.icon_meibai, ""));
        list.add(new ActionItem("大眼", R.drawable.icon_dayan, ""));
        list.add(new ActionItem("瘦脸", R.drawable.icon_shoulian, ""));
        list.add(new ActionItem("嘴巴", R.drawable.icon_zuiba, ""));
        list.add(new ActionItem("鼻长", R.drawable.icon_bichang, ""));
        list.add(new ActionItem("鼻宽", R.drawable.icon_bikuan, ""));
        list.add(new ActionItem("瘦下巴", R.drawable.icon_shouxiaba, ""));
        list.add(new ActionItem("下巴长", R.drawable.icon_xiabachangdu, ""));
        list.add(new ActionItem("额头宽", R.drawable.icon_etou, ""));


        LinearLayoutManager manager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        beautyAdapter = new BeautyAdapter(mActivity);
        recyclerView.setAdapter(beautyAdapter);
        beautyAdapter.updateData(list);
        beautyAdapter.setActionClickListener(this);

        // Needs recyclerView already found by initView, and the hosting activity must be
        // CameraActivity or this cast throws ClassCastException.
        cameraActivity = (CameraActivity) mActivity;
        // Template values are read once here, and the int casts drop any fractional part.
        white = (int) cameraActivity.getCameraManager().getCameraTemplate().getWhiten();
        blur = (int) cameraActivity.getCameraManager().getCameraTemplate().getBlurAmount();
        smallChin = cameraActivity.getCameraManager().getCameraTemplate().getSmallChin();
        bigEye = cameraActivity.getCameraManager().getCameraTemplate().getBigEye();
        chinStrength = cameraActivity.getCameraManager().getCameraTemplate().getChinStrength();
        smallFace = cameraActivity.getCameraManager().getCameraTemplate().getSmallFace();
        smallMouth = cameraActivity.getCameraManager().getCameraTemplate().getSmallMouth();
        noseStrength = cameraActivity.getCameraManager().getCameraTemplate().getNoseStrength();
        noseWidth = cameraActivity.getCameraManager().getCameraTemplate().getNoseWidth();
        foreHeadStrength = cameraActivity.getCameraManager().getCameraTemplate().getForeHeadStrength();

    }

    @Override
    protected void initView() {
        ivBeautyFinish = mRootView.findViewById(R.id.beauty_finish);
        tvSeekBar = mRootView.findViewById(R.id.seek_bar_text);
        seekBar = mRootView.findViewById(R.id.beauty_seek_bar);
        recyclerView = mRootView.findViewById(R.id.recycler);
        initRecycle();
        ivBeautyFinish.setOnClickListener(this);
        findViewById(R.id.fragment_camera_beauty).setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The switch works on mCurrentBeauty, not on which item is visible, so
                // onActionClick must set it before moving the seek bar.
                switch (mCurrentBeauty) {
                    case "磨皮":
                        // Smoothing and whitening use progress unchanged.
                        blur = progress;
                        tvSeekBar.setText("" + blur);
                        cameraActivity.getCameraManager().getCameraTemplate().setBlurAmount(blur);
                        break;
                    case "美白":
                        white = progress;
                        tvSeekBar.setText("" + white);
                        cameraActivity.getCameraManager().getCameraTemplate().setWhiten(white);
                        break;
                    case "瘦下巴":
                        // The shown progress is only an approximate inverse, so only user moves are written.
                        if (!fromUser) break;
                        // Progress 40 gives 10 and progress 33 gives -0.5, which the template
                        // receives as 0 while the field keeps -0.5. Without the guard, a template
                        // value of 2 shown as progress (int) (52 * 2 / 3) = 34 would be written
                        // back as 1.5 * 34 - 50 = 1.
                        smallChin = 1.5f * progress - 50;
                        tvSeekBar.setText("" + (int) smallChin);
                        cameraActivity.getCameraManager().getCameraTemplate().setSmallChin((int) smallChin);
                        break;
                    case "大眼":
                        // The other face settings center on 50: progress 80 gives 30 and progress
                        // 50 gives 0, and onActionClick adds 50 back, so the round trip is exact.
                        bigEye = progress - 50;
                        tvSeekBar.setText("" + bigEye);
                        cameraActivity.getCameraManager().getCameraTemplate().setBigEye(bigEye);
                        break;
                    case "下巴长":
                        chinStrength = progress - 50;
                        tvSeekBar.setText("" + chinStrength);
                        cameraActivity.getCameraManager().getCameraTemplate().setChinStrength(chinStrength);
                        break;
                    case "瘦脸":
                        // Same guard and mapping as the chin case above.
                        if (!fromUser) break;
                        smallFace = 1.5f * progress - 50;
                        tvSeekBar.setText("" + (int) smallFace);
                        cameraActivity.getCameraManager().getCameraTemplate().setSmallFace((int) smallFace);
                        break;
                    case "嘴巴":
                        smallMouth = progress - 50;
                        tvSeekBar.setText("" + smallMouth);
                        cameraActivity.getCameraManager().getCameraTemplate().setSmallMouth(smallMouth);
                        break;
                    case "鼻长":
                        noseStrength = progress - 50;
                        tvSeekBar.setText("" + noseStrength);
                        cameraActivity.getCameraManager().getCameraTemplate().setNoseStrength(noseStrength);
                        break;
                    case "鼻宽":
                        noseWidth = progress - 50;
                        tvSeekBar.setText("" + noseWidth);
                        cameraActivity.getCameraManager().getCameraTemplate().setNoseWidth(noseWidth);
                        break;
                    case "额头宽":
                        foreHeadStrength = progress - 50;
                        tvSeekBar.setText("" + foreHeadStrength);
                        cameraActivity.getCameraManager().getCameraTemplate().setForeHeadStrength(foreHeadStrength);
                        break;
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
    protected void initListener() {

    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.beauty_finish:
            case R.id.fragment_camera_beauty:
                cameraActivity.hideDetailFragment();
                break;
        }
    }

    /**
     * Restores skin settings to 50 and every face setting to 0, writing each one to the template;
     * mCurrentBeauty is left on the last chosen item.
     */
    private void resetBeauty() {
        white = 50;
        blur = 50;
        smallChin = 0;
        bigEye = 0;
        chinStrength = 0;
        smallFace = 0;
        smallMouth = 0;
        noseStrength = 0;
        noseWidth = 0;
        foreHeadStrength = 0;
        cameraActivity.getCameraManager().getCameraTemplate().setWhiten(white);
        cameraActivity.getCameraManager().getCameraTemplate().setBlurAmount(blur);
        cameraActivity.getCameraManager().getCameraTemplate().setSmallChin((int) smallChin);
        cameraActivity.getCameraManager().getCameraTemplate().setBigEye(bigEye);
        cameraActivity.getCameraManager().getCameraTemplate().setChinStrength(chinStrength);
        cameraActivity.getCameraManager().getCameraTemplate().setSmallFace((int) smallFace);
        cameraActivity.getCameraManager().getCameraTemplate().setSmallMouth(smallMouth);
        cameraActivity.getCameraManager().getCameraTemplate().setNoseStrength(noseStrength);
        cameraActivity.getCameraManager().getCameraTemplate().setNoseWidth(noseWidth);
        cameraActivity.getCameraManager().getCameraTemplate().setForeHeadStrength(foreHeadStrength);
    }

    @Override
    public void onActionClick(ActionItem item) {
        // Items with a non-empty actionType are ignored here.
        if (TextUtils.isEmpty(item.actionType)) {
            if (item.iconResId == 0) {
                tvSeekBar.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                resetBeauty();
            } else {
                tvSeekBar.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
                // Set before setProgress below, because a progress change fires onProgressChanged
                // with fromUser false and that call must target the newly chosen setting.
                mCurrentBeauty = item.actionName;

                switch (item.actionName) {
                    case "磨皮":
                        // A changed progress writes the same value back to the template through
                        // onProgressChanged; the text is set here as well because the listener
                        // does not run when the progress is unchanged.
                        seekBar.setProgress(blur);
                        tvSeekBar.setText("" + blur);
                        break;
                    case "美白":
                        seekBar.setProgress(white);
                        tvSeekBar.setText("" + white);
                        break;
                    case "大眼":
                        // Adding 50 inverts progress - 50, so a stored -20 becomes progress 30.
                        seekBar.setProgress(bigEye + 50);
                        tvSeekBar.setText("" + bigEye);
                        break;
                    case "下巴长":
                        seekBar.setProgress(chinStrength + 50);
                        tvSeekBar.setText("" + chinStrength);
                        break;
                    case "瘦下巴":
                        // Inverts 1.5 * progress - 50 as (value + 50) * 2 / 3 truncated: 10 gives
                        // 40, 0 gives 33, and -50 goes to progress 0.
                        if (smallChin + 50 != 0) {
                            seekBar.setProgress((int) ((smallChin + 50) * 2.0f /3));
                        }else{
                            seekBar.setProgress(0);
                        }
                        // The text shows the stored value itself, e.g. 2 while the bar sits at 34,
                        // which would map to 1.
                        tvSeekBar.setText("" + (int) smallChin);
                        break;
                    case "瘦脸":
                        if (smallFace + 50 != 0) {
                            // Same inverse as the chin case.
                            seekBar.setProgress((int) ((smallFace + 50) * 2.0f / 3));
                        }else{
                            seekBar.setProgress(0);
                        }
                        tvSeekBar.setText("" + (int) smallFace);
                        break;
                    case "嘴巴":
                        seekBar.setProgress(smallMouth + 50);
                        tvSeekBar.setText("" + smallMouth);
                        break;
                    case "鼻长":
                        seekBar.setProgress(noseStrength + 50);
                        tvSeekBar.setText("" + noseStrength);
                        break;
                    case "鼻宽":
                        seekBar.setProgress(noseWidth + 50);
                        tvSeekBar.setText("" + noseWidth);
                        break;
                    case "额头宽":
                        seekBar.setProgress(foreHeadStrength + 50);
                        tvSeekBar.setText("" + foreHeadStrength);
                        break;
                }

            }
        }
    }
}
