/*
 * Shows a horizontal list of speed-curve presets for the selected media track and applies the one
 * the user taps. initView loads the track and the activity's current curve name, then builds the
 * adapter. showListItem also computes rect and radius, which onActionClick uses to lay out preset
 * points. "effect" items build or reuse control points, turn them into an SXShape, apply it on the
 * render thread and refresh the timeline on the UI thread. "edit" items open CurveSpeedFragment
 * instead.
 */
package com.quaveren.jijian.edit.fragment.curvespeed;

import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.CurveSpeedAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.edit.widget.CurveSpeedView;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXShape;

import java.util.ArrayList;

public class CurveSpeedMenuFragment extends BaseFragment implements OnActionClickListener {

    private RecyclerView recycler;
    /**
     * Reused for every click; points2Shape overwrites it before each setSpeedByCurve.
     */
    private SXShape shape;
    private SXMediaTrack mediaTrack;
    private String name;
    private EditActivity editActivity;
    /**
     * Area inside which preset points are placed. It is inset by radius on the left and top, and
     * its right edge is the screen width less dp2px(20) less radius.
     */
    private RectF rect = new RectF();
    private float radius;

    @Override
    protected void initView() {
        recycler = mRootView.findViewById(R.id.recycler);
        shape = new SXShape();
        mediaTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
        editActivity = (EditActivity)mActivity;
        // Marks the currently applied curve as selected in the list.
        name = editActivity.getCurveSpeedName();
        ArrayList<ActionItem> list = initList();
        showListItem(list);
    }

    /**
     * Items appear in list order, and each icon id is what onActionClick switches on to choose a
     * preset layout.
     */
    public ArrayList<ActionItem> initList() {
        ArrayList<ActionItem> list = new ArrayList<>();

        list.add(new ActionItem("无",R.drawable.icon_wu));
        list.add(new ActionItem("自定",R.drawable.icon_zd));
        list.add(new ActionItem("蒙太奇",R.drawable.icon_mtq));
        list.add(new ActionItem("英雄时刻",R.drawable.icon_yxsk));
        list.add(new ActionItem("子弹时间",R.drawable.icon_zdsj));
        list.add(new ActionItem("跳接",R.drawable.icon_tj));
        list.add(new ActionItem("闪进",R.drawable.icon_sj));
        list.add(new ActionItem("闪出",R.drawable.icon_sc));
        return list;
    }

    public void showListItem(ArrayList<ActionItem> list) {
        CurveSpeedAdapter speedAdapter = new CurveSpeedAdapter(mActivity);
        speedAdapter.updateData(list);
        speedAdapter.setActionClickListener(this);
        speedAdapter.setSelectedItemName(name);
        recycler.setAdapter(speedAdapter);

        // Orientation 0 is RecyclerView.HORIZONTAL, giving a single scrolling row.
        LinearLayoutManager manager = new LinearLayoutManager(mActivity, 0, false);
        recycler.setLayoutManager(manager);

        // 10 dp converted to pixels, e.g. 30 px at density 3, which also makes the rect's left and
        // top 30.
        radius = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        rect.set(radius,radius,ScreenUtil.INSTANCE.getScreenWidth(mActivity)-ScreenUtil.INSTANCE.dp2px(20)-radius,ScreenUtil.INSTANCE.dp2px(200)-radius);
    }

    /**
     * Returns size blank points for one of the CurveSpeedView init methods to fill.
     */
    private ArrayList<CurveSpeedView.ControlPoint> createPointList(int size) {
        ArrayList<CurveSpeedView.ControlPoint> points = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            points.add(new CurveSpeedView.ControlPoint());
        }
        return points;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initListener() {
        // Only closes the menu, since each curve is already applied when it is tapped.
        findViewById(R.id.iv_submit).setOnClickListener(v -> TrackActionManager.getInstance().hideDetailFragment());
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_curve_speed_menu;
    }

    @Override
    protected void initArguments(Bundle arguments) {

    }

    @Override
    public void onActionClick(ActionItem actionItem) {
        if ("effect".equals(actionItem.actionType)) {
            ArrayList<CurveSpeedView.ControlPoint> points = null;
            // Points saved earlier by CurveSpeedFragment.onStop under this name take precedence; a
            // preset layout is built only when none are stored.
            points = editActivity.getPointInfo(actionItem.actionName);
            if (points == null) {
                // The icon id picks the preset and its point count, e.g. 8 points for icon_yxsk
                // and 4 for icon_sc. An id matching no case leaves points null and nothing is
                // applied.
                switch (actionItem.iconResId) {
                    case R.drawable.icon_sc:
                        points = createPointList(4);
                        CurveSpeedView.initSCPoints(points,rect,radius);
                        break;
                    case R.drawable.icon_sj:
                        points = createPointList(4);
                        CurveSpeedView.initSJPoints(points,rect,radius);
                        break;
                    case R.drawable.icon_tj:
                        points = createPointList(5);
                        CurveSpeedView.initTJPoints(points,rect,radius);
                        break;
                    case R.drawable.icon_zdsj:
                        points = createPointList(6);
                        CurveSpeedView.initZDSJPoints(points,rect,radius);
                        break;
                    case R.drawable.icon_yxsk:
                        points = createPointList(8);
                        CurveSpeedView.initYXSKPoints(points,rect,radius);
                        break;
                    case R.drawable.icon_mtq:
                        points = createPointList(6);
                        CurveSpeedView.initMTQPoints(points,rect,radius);
                        break;
                    case R.drawable.icon_zd:
                    // These two share the 5-point default layout, which takes no radius.
                    case R.drawable.icon_wu:
                        points = createPointList(5);
                        CurveSpeedView.initPointsDefault(points,rect);
                        break;
                }
            }

            if (points != null) {
                // The name is recorded before applying, so the adapter and editor can see which
                // curve is active.
                editActivity.setCurveSpeedName(actionItem.actionName);
                // Uses the same rect the presets were laid out in, so the points map into the
                // shape consistently.
                CurveSpeedView.points2Shape(points,shape,rect);
                // The speed is applied on the render thread. Once it is, the rest of this block
                // refreshes the playhead, the timeline scroll and the track views on the UI thread.
                editActivity.getEditManager().sendActionToRenderThread(() -> {
                    mediaTrack.setSpeedByCurve(shape,1);
                    editActivity.runOnUiThread(() -> {
                        //将播放位置设置为轨道播放首部
                        ActionManager.getInstance().getListener().seekTo(mediaTrack.getStartTime());

                        // Scrolls the timeline to the pixel offset of the track's start, matching
                        // the seek above.
                        editActivity.scrollTo(TrackUtil.getInstance().getDurationWidth(mediaTrack.getStartTime()));

                        // The curve can change the track's duration, so the main and
                        // picture-in-picture track views are rebuilt and the current frame is
                        // redrawn.
                        TrackActionManager.getInstance().addMainTrack(ActionManager.getInstance().getListener().getMainTracks());
                        TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getPIPGroups(),0);
                        ActionManager.getInstance().getListener().updateMainGroup();
                        ActionManager.getInstance().getListener().updateCurrentFrame();
                    });
                });
            }

        } else if ("edit".equals(actionItem.actionType)) {
            // Opens the hand editor for this item; the points it saves on stop are the ones reused
            // here at the next tap.
            CurveSpeedFragment curveSpeedFragment = CurveSpeedFragment.getInstance(actionItem.actionName);
            editActivity.showEaseContainerFragment(curveSpeedFragment,"CurveSpeed");
        }
    }

}
