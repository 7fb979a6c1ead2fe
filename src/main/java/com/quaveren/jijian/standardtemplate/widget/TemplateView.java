/*
 * Draws a group model's canvas scaled to fit and centred in the view, and routes single taps to
 * the asset under them. onDraw rebuilds the fit matrix and its inverse on every frame. The gesture
 * listener uses that inverse to map a tap into canvas coordinates before asking the model for the
 * asset there. The view registers itself with its group model only while attached to a window, and
 * moves that registration when the model is swapped.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quaveren.jijian.standardtemplate.model.AssetUi;
import com.quaveren.jijian.standardtemplate.model.GroupModel;

/**
 * Shows one group's canvas, fitted and centred in the view. A tap on a slot goes to that slot
 * (media: AssetDelegate.pickMedia, text: AssetDelegate.editText).
 */
public class TemplateView extends View {
    private GroupModel mGroupModel;
    private final Matrix mCanvasMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private final GestureDetector mGestureDetector;

    public TemplateView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the rest of the gesture and
                // recognise the tap.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mGroupModel == null)
                    return false;
                float[] point = {e.getX(), e.getY()};
                // mInverse is identity until the first onDraw, so taps before then are looked up
                // in view coordinates.
                mInverse.mapPoints(point);
                AssetUi ui = mGroupModel.findAssetAt(point[0], point[1]);
                if (ui != null) {
                    ui.onTap();
                    return true;
                }
                return false;
            }
        });
    }

    public void setAssetGroup(GroupModel groupModel) {
        if (mGroupModel != null)
            mGroupModel.removeView(this);
        mGroupModel = groupModel;
        // Only attached views are registered; a view that is not attached yet is registered later
        // in onAttachedToWindow.
        if (groupModel != null && isAttachedToWindow())
            groupModel.addView(this);
        invalidate();
    }

    public GroupModel getGroupModel() {
        return mGroupModel;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mGroupModel != null)
            mGroupModel.addView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mGroupModel != null)
            mGroupModel.removeView(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mGroupModel == null || getWidth() == 0 || getHeight() == 0)
            return;
        int w = mGroupModel.getSize().getWidth();
        int h = mGroupModel.getSize().getHeight();
        if (w <= 0 || h <= 0)
            return;
        // E.g. a 1000x1000 view showing a 500x1000 canvas scales by min(2, 1) = 1 and shifts right
        // by 250 to centre it.
        float scale = Math.min((float) getWidth() / w, (float) getHeight() / h);
        mCanvasMatrix.setScale(scale, scale);
        mCanvasMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
        mCanvasMatrix.invert(mInverse);
        canvas.save();
        canvas.concat(mCanvasMatrix);
        // The clip is in canvas units after concat, so the model cannot draw outside its own
        // bounds.
        canvas.clipRect(0, 0, w, h);
        mGroupModel.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
