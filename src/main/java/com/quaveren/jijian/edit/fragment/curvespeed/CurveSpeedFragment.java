/*
 * Provides the panel for hand-editing a speed curve on the currently selected media track.
 * initView fetches the track and the shared edit manager, rewinds and pauses, and fills the
 * labels; initListener then wires the widgets, so it relies on those fields already being set.
 * Each path change in CurveSpeedView becomes an SXShape that is applied to the track on the render
 * thread. A player-state listener moves the view's playhead during playback. The edited points are
 * handed back to the activity under actionName whenever the fragment stops.
 */
package com.quaveren.jijian.edit.fragment.curvespeed;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.widget.CurveSpeedView;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXShape;

import java.util.List;

/***
 * 自己调整的curvespeed点
 */
public class CurveSpeedFragment extends BaseFragment {

    /**
     * Bundle key that getInstance writes and initArguments reads back.
     */
    private static final String ACTION_NAME = "actionName";

    private CurveSpeedView curveSpeedView;
    private ImageButton btnAddPoint;

    /**
     * One shape is reused for every path change: points2Shape overwrites it before each
     * setSpeedByCurve call.
     */
    private SXShape shape;

    private SXMediaTrack mediaTrack;
    private SXEditManager editManager;
    private ImageButton ivPlay;
    private TextView tvSpeed;
    private boolean isPlaying = false;
    /**
     * Set only by onPlayFinished, so the next play() restarts from 0, while a plain pause leaves
     * it false and play resumes in place.
     */
    private boolean stopped = false;
    private TextView tvTitle;

    /**
     * Name from the latest onIconChanged callback; the add/delete button uses it to decide what a
     * click does.
     */
    private String action;
    private TextView tv_dest_duration;
    private TextView tv_src_duration;
    private String actionName;
    private EditActivity editActivity;

    /**
     * The name becomes the panel title and the key under which the edited points are saved in
     * onStop.
     */
    public static CurveSpeedFragment getInstance(String name) {
        CurveSpeedFragment curveSpeedFragment = new CurveSpeedFragment();
        Bundle args = new Bundle();
        args.putString(ACTION_NAME,name);
        curveSpeedFragment.setArguments(args);
        return curveSpeedFragment;
    }

    @Override
    protected void initArguments(Bundle arguments) {
        actionName = arguments.getString(ACTION_NAME);
    }

    @Override
    protected int initRootView() {
        return R.layout.panel_curve_speed;
    }

    @Override
    protected void initView() {
        shape = new SXShape();
        curveSpeedView = findViewById(R.id.curve_speed_view);
        // Deferred with post, so the name is applied on a later UI-thread pass rather than during
        // initView.
        curveSpeedView.post(() -> curveSpeedView.setActionName(actionName));
        btnAddPoint = findViewById(R.id.add_point);
        tvSpeed = findViewById(R.id.tv_speed);
        tvTitle = findViewById(R.id.tv_title);

        tv_dest_duration = findViewById(R.id.tv_dest_duration);
        tv_src_duration = findViewById(R.id.tv_src_duration);

        // A selected track that is not an SXMediaTrack throws ClassCastException here.
        mediaTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();

        editManager = ActionManager.getInstance().getListener().getEditManager();
        // Preview starts paused at 0, which matches isPlaying being false.
        editManager.seek(0);
        editManager.pause();

        tvTitle.setText(actionName);
        // Both labels start at the track's current duration; only tv_dest_duration is refreshed
        // after curve edits, so tv_src_duration keeps the duration from before editing.
        tv_dest_duration.setText(String.format("%.2fs",mediaTrack.getDuration()));
        tv_src_duration.setText(String.format("%.2fs",mediaTrack.getDuration()));

        editActivity = (EditActivity)mActivity;
    }

    @Override
    public void onStop() {
        // Runs on every stop, so the menu's getPointInfo call finds these points under the same
        // name the next time this preset is chosen.
        editActivity.savePoint(actionName,curveSpeedView.getPoints());
        super.onStop();
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initListener() {
        findViewById(R.id.tv_bottom_left).setOnClickListener(v -> {
            curveSpeedView.reset();
        });
        // Submit rebuilds the main track views, rewinds to 0 and closes the panel.
        findViewById(R.id.iv_submit_edit).setOnClickListener(v -> {
            ActionManager.getInstance().getListener().updateMainGroup();
            TrackActionManager.getInstance().addMainTrack(ActionManager.getInstance().getListener().getMainTracks());
            editManager.seek(0);
            editActivity.updateTimestamp(0);
            editActivity.hideCurveSpeedFragment();
        });
        ivPlay = mRootView.findViewById(R.id.iv_play);
        ivPlay.setOnClickListener(v -> play());
        curveSpeedView.setActionListener(new CurveSpeedView.ActionListener() {
            @Override
            public void onPathChanged(List<CurveSpeedView.ControlPoint> points) {
                // The frame lets points in view coordinates be mapped into the shape relative to
                // the drawing area.
                RectF frame = curveSpeedView.getFrame();
                CurveSpeedView.points2Shape(points,shape,frame);
                // The track update and the duration read happen on the render thread, and the
                // label text is posted back to the UI thread. For example, a duration of 3.456
                // shows as "3.46s".
                editManager.sendActionToRenderThread(()-> {
                    mediaTrack.setSpeedByCurve(shape,1);
                    double duration = mediaTrack.getDuration();
                    tv_dest_duration.post(() -> tv_dest_duration.setText(String.format("%.2fs",duration)));
                });
            }

            @Override
            public void onIconChanged(int iconResId, String name) {
                Glide.with(btnAddPoint).load(iconResId).into(btnAddPoint);
                action = name;
            }

            @Override
            public void onSeek(double progress) {
                // Seeks only while paused, so dragging does not fight playback. Progress is a
                // fraction, so 0.25 of an 8 s duration seeks to 2 s.
                if (!isPlaying) {
                    editManager.seek(progress * editManager.getDuration());
                }
            }

            @Override
            public void onSpeedChange(String v) {
                tvSpeed.setText("速度： "+v+"x");
                // Cancels a running fade so each new speed value restarts the one-second fade from
                // full opacity.
                tvSpeed.clearAnimation();
                tvSpeed.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f,0);
                alphaAnimation.setDuration(1000);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Without fillAfter the view returns to full alpha when the animation
                        // ends, so it is hidden explicitly.
                        tvSpeed.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                tvSpeed.startAnimation(alphaAnimation);
            }

            @Override
            public void onSelect(boolean selected,boolean isInFrame) {

            }
        });

        ActionManager.getInstance().getListener().addPlayStateListener(new SXEditManager.PlayerStateListener() {
            @Override
            public void onPlayFrame(int frame, double currentTime) {
                if (isPlaying) {
                    // Converts the time into the view's 0–1 range, so 3 s into a 12 s project
                    // gives 0.25.
                    curveSpeedView.updateTime(currentTime/editManager.getDuration());
                }
            }

            @Override
            public void onPlayFinished() {
                // On finish the playhead returns to 0 and stopped forces the next play to rewind.
                isPlaying = false;
                stopped = true;
                ivPlay.setImageResource(R.drawable.icon_kaishi);
                curveSpeedView.updateTime(0);
            }
        });

        btnAddPoint.setOnClickListener(v -> {
            // Any action name other than these two labels makes the click do nothing.
            if ("删除点".equals(action)) {
                curveSpeedView.deletePoint();
            } else if ("添加点".equals(action)) {
                curveSpeedView.addPoint();
            }
        });
    }

    /**
     * Toggles between playing and paused, and swaps the button icon to match.
     */
    private void play() {
        if (!isPlaying) {
            if (stopped) {
                editManager.seek(0);
                stopped = false;
            }
            editManager.start();
            ivPlay.setImageResource(R.drawable.icon_zanting);
            isPlaying = true;
        } else {
            pausePlaying();
        }
    }

    private void pausePlaying() {
        editManager.pause();
        ivPlay.setImageResource(R.drawable.icon_kaishi);
        isPlaying = false;
    }
}
