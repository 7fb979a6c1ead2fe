/*
 * Draws the selected text or sticker track's box, with a delete, edit, rotate or copy icon at each
 * corner, and turns corner touches into actions. updateTrackSize builds the four corners in track
 * space around the origin. draw maps them through the track's transform and keeps the mapped
 * points, so hit tests in isHandle and onSingleTap use the last drawn frame. isHandle records the
 * start state of a rotate-corner drag, and handleMove sets the scale and rotation from that start
 * state. Taps on the icons are passed to the ActionListener.
 */
package com.quaveren.jijian.edit.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.quaveren.jijian.R;
import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.util.Size;

public class TextBoxView extends TrackFrame {
    private static final String TAG = "TextBoxView";
    /**
     * Each index selects a corner pair in points: 0 top-left, 1 top-right, 2 bottom-right, 3
     * bottom-left.
     */
    private static final int INDEX_DELETE = 0;
    private static final int INDEX_EDIT = 1;
    private static final int INDEX_ROTATE = 2;
    private static final int INDEX_COPY = 3;

    private Drawable iconDelete, iconEdit, iconRotate, iconCopy;
    private RectF frame = new RectF();
    private int width, height;

    private Matrix matrix = new Matrix();
    private Matrix iconMatrix = new Matrix();
    private float[] points = new float[8];
    private float[] mappedPoints = new float[8];

    public void initIcon(Resources resources) {
        iconCopy = resources.getDrawable(R.drawable.icon_bianjifuzhi);
        iconDelete = resources.getDrawable(R.drawable.icon_bianjishanchu);
        iconEdit = resources.getDrawable(R.drawable.icon_text_edit);
        iconRotate = resources.getDrawable(R.drawable.icon_bianjixuanzhuan1);
        setIconBounds(iconDelete);
        setIconBounds(iconEdit);
        setIconBounds(iconRotate);
        setIconBounds(iconCopy);
    }

    @Override
    public void setTrack(SXRenderTrack track) {
        // Assigned before super.setTrack because updateTrackSize reads this field.
        this.track = track;
        super.setTrack(track);
        if (track != null) {
            updateTrackSize();
        }
    }

    public void updateTrackSize() {
        Size size = track.getTrackSize();
        width = size.getWidth();
        height = size.getHeight();
        // A zero size returns early and keeps the old corners; draw tries again on each pass until
        // a size appears.
        if (width == 0 || height == 0) {
            return;
        }
        super.setTrack(track);
        // The box is centered on the origin. For example, 200 by 100 gives corners (-100,-50),
        // (100,-50), (100,50) and (-100,50).
        frame.set(-width / 2f, -height / 2f, width / 2f, height / 2f);
        points[0] = frame.left;
        points[1] = frame.top;
        points[2] = frame.right;
        points[3] = frame.top;
        points[4] = frame.right;
        points[5] = frame.bottom;
        points[6] = frame.left;
        points[7] = frame.bottom;
    }

    private void setIconBounds(Drawable icon) {
        // Centers the icon on the origin, so translating the canvas to a corner centers the icon
        // there.
        icon.setBounds(-icon.getIntrinsicWidth()/2, -icon.getIntrinsicHeight()/2, icon.getIntrinsicWidth()/2, icon.getIntrinsicHeight()/2);
    }

    public void draw(Canvas canvas, Paint paint) {
        if (track == null) {
            return;
        }

        if (width == 0 || height == 0) {
            updateTrackSize();
            if (width == 0 || height == 0) {
                return;
            }
        }
        if (!inTrackTimeRange()) {
            return;
        }
        super.drawFrame(canvas, paint);

        // The nine values load the Matrix that maps track-space corners to their drawn positions;
        // hit tests reuse the result.
        float[] trackMatrix = track.getTransform();
        matrix.setValues(trackMatrix);
        matrix.mapPoints(mappedPoints, points);

        //update icon
        float rotation = track.getRotation();
        iconMatrix.reset();
        // Icons turn with the track around their own centers instead of staying upright.
        iconMatrix.setRotate(rotation);

        drawIcon(canvas, INDEX_COPY, iconCopy);
        drawIcon(canvas, INDEX_DELETE, iconDelete);
        drawIcon(canvas, INDEX_EDIT, iconEdit);
        drawIcon(canvas, INDEX_ROTATE, iconRotate);
    }

    private boolean editing;

    private void drawIcon(Canvas canvas, int index, Drawable icon) {
        // While editing, the edit and copy icons are not drawn, matching the taps that onSingleTap
        // ignores.
        if (editing && (index == INDEX_EDIT || index == INDEX_COPY)) {
            return;
        }
        canvas.save();
        canvas.translate(mappedPoints[index * 2], mappedPoints[index * 2 + 1]);
        canvas.concat(iconMatrix);
        icon.draw(canvas);
        canvas.restore();
    }

    private float[] downPoint = {0, 0};
    private float downRotation;
    private float[] downScale = {1, 1};
    private float[] mappedMidPoint = {0, 0};

    public boolean isHandle(float x, float y) {
        if (pointInIcon(x, y, INDEX_ROTATE)) {
            downPoint[0] = x;
            downPoint[1] = y;
            // The box center is mapped through the transform from the last draw; later scale and
            // rotation are measured around this mapped point.
            float[] midPoint = new float[]{frame.centerX(), frame.centerY()};
            matrix.mapPoints(mappedMidPoint, midPoint);
            downRotation = track.getRotation();
            downScale = track.getScale();
            return true;
        }
        return false;
    }

    private boolean pointInIcon(float px, float py, int index) {
        // The hit area is an 80x80 square around the corner, not the icon's own bounds. Without a
        // track the box shows no icons, so nothing is hit.
        return track != null && Math.abs(mappedPoints[index * 2] - px) < 40 && Math.abs(mappedPoints[index * 2 + 1] - py) < 40;
    }

    public void handleMove(float x, float y) {
        float rotationDelta = calculateRotation(x, y);
        float scaleDelta = calculateScale(x, y);
        // The scale and rotation are set from the values at the down each time, not added on, so
        // repeated moves don't compound.
        track.setScale(downScale[0] * scaleDelta, downScale[1] * scaleDelta);
        track.setRotation(downRotation + rotationDelta);
    }

    private float calculateScale(float px, float py) {
        double distance = Math.sqrt((px - mappedMidPoint[0]) * (px - mappedMidPoint[0]) + (py - mappedMidPoint[1]) * (py - mappedMidPoint[1]));
        double startDistance = Math.sqrt((downPoint[0] - mappedMidPoint[0]) * (downPoint[0] - mappedMidPoint[0]) + (downPoint[1] - mappedMidPoint[1]) * (downPoint[1] - mappedMidPoint[1]));
        // The ratio of the current distance from the center to the distance at the down; for
        // example, 150 px now against 100 px at the down gives 1.5.
        return (float) (distance / startDistance);
    }

    private float calculateRotation(float px, float py) {
        double atan2 = Math.atan2(py - mappedMidPoint[1], px - mappedMidPoint[0]);
        double degrees = Math.toDegrees(atan2);

        float startDeltaX = downPoint[0] - mappedMidPoint[0];
        float startDeltaY = downPoint[1] - mappedMidPoint[1];
        double startAtan2 = Math.atan2(startDeltaY, startDeltaX);
        double startDegrees = Math.toDegrees(startAtan2);

        // The angle change in degrees; a start at (100,0) from the center and a current point at
        // (0,100) give 0 and 90, so the delta is 90.
        float rotationDelta = (float) degrees - (float) startDegrees;
        return rotationDelta;
    }

    public boolean onSingleTap(float x, float y) {
        if (actionListener == null) {
            return false;
        }
        // A tap on the rotate corner is consumed without an action, so it never falls through to a
        // track hit test.
        if (pointInIcon(x, y, INDEX_ROTATE)) {
            return true;
        }
        if (!editing && pointInIcon(x, y, INDEX_EDIT)) {
            actionListener.onClickEdit(track);
            return true;
        }
        if (pointInIcon(x, y, INDEX_DELETE)) {
            actionListener.onClickDelete(track);
            return true;
        }
        if (!editing && pointInIcon(x, y, INDEX_COPY)) {
            actionListener.onClickCopy(track);
            return true;
        }
        return false;
    }

    private ActionListener actionListener;

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public interface ActionListener {
        void onClickEdit(SXTrack track);

        void onClickDelete(SXTrack track);

        void onClickCopy(SXTrack track);
    }
}
