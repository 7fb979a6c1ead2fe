package com.quaveren.jijian.edit.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.util.Size;

/**
 * The outline of the selected track's mask on the preview. The mask shapes of MaskFragment are all
 * centred on the track and at most 0.9 of its short side across, so the outline is that square
 * (dashed) with a centre mark, drawn in the track's space through the track transform. Gestures
 * move, scale and turn the outline inside the track; clearMask puts it back in the centre, as a new
 * shape starts there.
 */
public class MaskView {
    private static final float MASK_SPAN = 0.9f;

    private SXMediaTrack track;
    private float offsetX, offsetY;
    private float maskScale = 1f;
    private float maskRotation;
    private final Paint paint = new Paint();
    private final Matrix trackMatrix = new Matrix();
    private final Matrix maskMatrix = new Matrix();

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

    public void clearMask() {
        offsetX = 0;
        offsetY = 0;
        maskScale = 1f;
        maskRotation = 0;
    }

    public void translate(float dx, float dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public void scale(float scaleX, float scaleY) {
        maskScale *= Math.max(scaleX, scaleY);
    }

    public void rotate(float angle) {
        maskRotation += angle;
    }

    public void draw(Canvas canvas) {
        if (track == null) {
            return;
        }
        Size size = track.getTrackSize();
        if (size == null || size.getWidth() == 0 || size.getHeight() == 0) {
            return;
        }
        float half = Math.min(size.getWidth(), size.getHeight()) * MASK_SPAN / 2f;
        Path path = new Path();
        path.addRect(new RectF(-half, -half, half, half), Path.Direction.CW);
        float mark = half / 8f;
        path.moveTo(-mark, 0);
        path.lineTo(mark, 0);
        path.moveTo(0, -mark);
        path.lineTo(0, mark);

        // The mask's scale and turn apply in the track's space, its move in screen space.
        maskMatrix.reset();
        maskMatrix.postScale(maskScale, maskScale);
        maskMatrix.postRotate(maskRotation);
        trackMatrix.setValues(track.getTransform());
        maskMatrix.postConcat(trackMatrix);
        maskMatrix.postTranslate(offsetX, offsetY);
        path.transform(maskMatrix);
        canvas.drawPath(path, paint);
    }
}
