/*
 * Offers five mask shapes for the selected media track in a horizontal list, and applies the
 * tapped one immediately. showItem builds the list and registers this fragment as the adapter's
 * click listener. onActionClick builds an SXShape centred on the track, sized from the track's
 * shorter side, and sets or removes the track's mask, using pentagram for the star's vertices.
 * After each tap the current frame and the activity overlay's mask are refreshed. A separate
 * button flips the mask between normal and inverse.
 */
package com.quaveren.jijian.edit.fragment.clip;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.jijian.edit.adapter.MaskAdapter;
import com.quaveren.jijian.edit.data.ActionItem;
import com.quaveren.jijian.edit.listener.OnActionClickListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXShape;
import com.quaveren.sxedit.util.Size;

import java.util.ArrayList;

public class MaskFragment extends BaseFragment implements OnActionClickListener {
    private RecyclerView mItem1_recycler;
    private ArrayList<ActionItem> itemArrayList;

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initView() {
        mItem1_recycler = mRootView.findViewById(R.id.item1_recycler);
        showItem();
    }

    @Override
    protected void initListener() {
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Flips whether the mask keeps the inside or the outside of the shape, then redraws the
        // current frame.
        findViewById(R.id.tv_bottom_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SXMediaTrack sxTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
                boolean result = sxTrack.isInverseMaskShape();
                sxTrack.setInverseMaskShape(!result);
                ActionManager.getInstance().getListener().updateCurrentFrame();
            }
        });

        // Confirming only closes the panel, because each shape has already been applied when it
        // was tapped.
        findViewById(R.id.iv_submit).setOnClickListener(v -> TrackActionManager.getInstance().hideDetailFragment());
    }

    @Override
    public void onActionClick(ActionItem actionItem) {
        // Every shape is centred on the track's middle and scaled from the track size, not from
        // the view size.
        SXMediaTrack sxTrack = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();

        final Size trackSize = sxTrack.getTrackSize();
        int width = trackSize.getWidth();
        int height = trackSize.getHeight();

        float cx = (width / 2f);
        float cy = (height / 2f);

        SXShape sxShape;
        // Only "resId" items change the mask. Any other type leaves the mask alone but still
        // reaches the refresh below.
        switch (actionItem.actionType){
            case "resId":
                switch (actionItem.iconResId){
                    case R.drawable.icon_wu: //无
                        sxTrack.removeMaskShape();
                        break;
                    case R.drawable.icon_juxing: //矩形
                        // The rectangle is 0.8 of the shorter side wide, with a 0.6 aspect. On a
                        // 1920x1080 track, w = 864 and h = 518.4, so its top-left corner is at
                        // (528, 280.8).
                        float shortSide = Math.min(width, height);
                        float w = 0.8f * shortSide;
                        float h = 0.6f * w;
                        sxShape = new SXShape();
                        sxShape.rect(cx - w / 2, cy - h / 2, w, h);
                        sxTrack.setMaskShape(sxShape);
                        break;
                    case R.drawable.icon_yuanxing: //圆形
                        sxShape = new SXShape();
                        shortSide = Math.min(width, height);
                        // The radius is 0.4 of the shorter side, which is 432 on a 1080-high
                        // track.
                        sxShape.circle(cx ,cy, shortSide * 0.4f);
                        sxTrack.setMaskShape(sxShape);

                        break;
                    case R.drawable.icon_duobianxing: //多边形
                        shortSide = Math.min(width, height);
                        // Builds a regular hexagon with circumradius 2r = 0.4 of the shorter side.
                        // Its side vertices sit at (±2r, 0), and the others at (±r, ±√3·r), which
                        // are also 2r from the centre.
                        float r = 0.4f * shortSide / 2.0f;
                        sxShape = new SXShape();
                        sxShape.moveTo(cx + 2 * r, cy);
                        sxShape.lineTo(cx + r, cy + (float) Math.sqrt(3) * r);
                        sxShape.lineTo(cx - r, cy + (float) Math.sqrt(3) * r);
                        sxShape.lineTo(cx - 2 * r, cy);
                        sxShape.lineTo(cx - r, cy - (float) Math.sqrt(3) * r);
                        sxShape.lineTo(cx + r, cy - (float) Math.sqrt(3) * r);
                        sxShape.closePath();
                        sxTrack.setMaskShape(sxShape);
                        break;
                    case R.drawable.icon_xing: //星形
                        sxShape = new SXShape();
                        shortSide = Math.min(width, height);
                        // The star's outer radius is 0.45 of the shorter side. With rotation 0,
                        // its first point is straight above the centre.
                        r = shortSide * 0.45f;
                        int headRotation = 0;
                        PointF[] points = pentagram(r, cx ,cy, headRotation);
                        sxShape.moveTo(points[0].x, points[0].y);
                        for (int i = 1; i < points.length; ++i) {
                            sxShape.lineTo(points[i].x, points[i].y);
                        }
                        sxShape.closePath();
                        sxTrack.setMaskShape(sxShape);
                        break;
                }
                break;
        }

        // The frame is redrawn first, and then the overlay's mask outline is updated to match the
        // new shape.
        ActionManager.getInstance().getListener().updateCurrentFrame();
        ((EditActivity)mActivity).getOverlay().updateMask();

    }

    // Returns the ten vertices of a five-pointed star, alternating outer and inner points
    PointF[] pentagram(float r, float cx, float cy, float rotation){

        // Sets the inner radius to r·sin(18°)/cos(36°), about 0.382·r. This is the ratio at which
        // the inner points lie on the lines joining the outer points.
        float Tan = (float) (Math.sin(M_PI / 10) / Math.cos(M_PI / 5));
        float r_in = (float) (Tan*r);

        PointF[] outerPoints = new PointF[5];
        PointF[] innerPoints = new PointF[5];
        for (int i = 0; i < 5; i++) {
            // The outer points are 72° apart, starting at 90° plus the rotation in degrees.
            // Because both terms are subtracted, angle 90 gives (cx, cy - r), the top point. The
            // inner points are offset by 36°, halfway between neighbouring tips.
            outerPoints[i] = new PointF(cx-cos((90 + i*72+rotation) * (M_PI / 180)) * r,
                                    cy - sin((90 + i*72+rotation) * (M_PI / 180)) * r);
            innerPoints[i] = new PointF(cx-cos((126 + i*72+rotation) * (M_PI / 180)) * r_in,
                                    cy - sin((126 + i*72+rotation) * (M_PI / 180)) * r_in);
        }

        // Interleaves the points as outer, inner, outer and so on, so drawing them in order and
        // closing the path traces the star outline.
        PointF[] starPoints = new PointF[2*5];
        for (int i = 0; i < 5; i++) {
            starPoints[2*i] = outerPoints[i];
            starPoints[2*i+1] = innerPoints[i];
        }

        return starPoints;
    }

    /**
     * Stored as a float, so the angle maths in pentagram stays in float.
     */
    private static final float M_PI = (float) Math.PI;

    float sin(float x){
        return (float) Math.sin(x);
    }
    float cos(float x){
        return (float) Math.cos(x);
    }

    /**
     * 初始化item
     */
    private void showItem() {
        // onActionClick matches items by their icon resource, not by their position, so this order
        // only sets the display order.
        itemArrayList = new ArrayList();
        itemArrayList.add(new ActionItem("无",R.drawable.icon_wu, "resId"));
        itemArrayList.add(new ActionItem("圆形",R.drawable.icon_yuanxing, "resId"));
        itemArrayList.add(new ActionItem("矩形",R.drawable.icon_juxing, "resId"));
        itemArrayList.add(new ActionItem("多边形",R.drawable.icon_duobianxing, "resId"));
        itemArrayList.add(new ActionItem("星型",R.drawable.icon_xing, "resId"));

        MaskAdapter maskAdapter = new MaskAdapter(mActivity);
        maskAdapter.updateData(itemArrayList);
        maskAdapter.setActionClickListener(this);
        mItem1_recycler.setAdapter(maskAdapter);
        // A horizontal, non-reversed list.
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false);
        mItem1_recycler.setLayoutManager(layoutManager1);
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_mask;
    }
}
