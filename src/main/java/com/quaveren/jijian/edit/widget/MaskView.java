package com.quaveren.jijian.edit.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXShape;
import com.quaveren.sxedit.util.Size;

/**
 * The outline of the selected track's mask on the preview: the track's own mask shape (in the
 * track's pixels from its top-left corner, as MaskFragment draws it), dashed, drawn through the
 * track transform. Gestures move, scale and turn the track's mask itself (setMaskShape), scale and
 * turn about the mask's centre.
 */
public class MaskView {
    private SXMediaTrack track;
    private final Paint paint = new Paint();
    private final Matrix trackMatrix = new Matrix();
    private final Matrix toCanvas = new Matrix();

    public MaskView() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        paint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
    }

    public void setTrack(SXMediaTrack track) {
        this.track = track;
    }

    /**
     * The outline is read from the track at every draw, so a new shape needs nothing here.
     */
    public void clearMask() {
    }

    public void translate(float dx, float dy) {
        change(dx, dy, 1f, 0);
    }

    public void scale(float scaleX, float scaleY) {
        change(0, 0, Math.max(scaleX, scaleY), 0);
    }

    public void rotate(float angle) {
        change(0, 0, 1f, angle);
    }

    /**
     * Applies a change made on the canvas to the mask in the track's pixels: into the canvas,
     * changed there, and back.
     */
    private void change(float dx, float dy, float scale, float degrees) {
        SXShape mask = track != null ? track.getMaskShape() : null;
        if (mask == null || !mapToCanvas()) {
            return;
        }
        Path path = mask.getPath();
        path.transform(toCanvas);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Matrix matrix = new Matrix(toCanvas);
        matrix.postScale(scale, scale, bounds.centerX(), bounds.centerY());
        matrix.postRotate(degrees, bounds.centerX(), bounds.centerY());
        matrix.postTranslate(dx, dy);
        Matrix back = new Matrix();
        toCanvas.invert(back);
        matrix.postConcat(back);
        track.setMaskShape(mask.transform(matrix));
    }

    /**
     * Sets toCanvas from the track's pixels to the canvas; false while the track has no size.
     */
    private boolean mapToCanvas() {
        Size size = track.getTrackSize();
        if (size == null || size.getWidth() == 0 || size.getHeight() == 0) {
            return false;
        }
        toCanvas.setTranslate(-size.getWidth() / 2f, -size.getHeight() / 2f);
        trackMatrix.setValues(track.getTransform());
        toCanvas.postConcat(trackMatrix);
        return true;
    }

    public void draw(Canvas canvas) {
        SXShape mask = track != null ? track.getMaskShape() : null;
        if (mask == null || !mapToCanvas()) {
            return;
        }
        Path path = mask.getPath();
        path.transform(toCanvas);
        canvas.drawPath(path, paint);
    }
}
