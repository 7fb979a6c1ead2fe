package com.quaveren.jijian.edit.widget;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.util.Size;

/**
 * The outline of the selected track on the preview, in composition coordinates (the overlay
 * concatenates the surface matrix). Gestures move, scale and rotate the track itself; the listener
 * gets the track's new position, scale and rotation.
 */
public class TrackFrame {

    public interface ActionListener {
        void onScroll(float x, float y);

        void onScale(float scaleX, float scaleY);

        void onRotate(float angle);
    }

    protected SXRenderTrack track;
    private ActionListener listener;
    private double currentTime;
    private final Matrix frameMatrix = new Matrix();
    private final float[] corners = new float[8];
    private final float[] mappedCorners = new float[8];

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setTrack(SXRenderTrack track) {
        this.track = track;
    }

    public SXRenderTrack getTrack() {
        return track;
    }

    public void setCurrentTime(double currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Whether the playhead is inside the track's span on the timeline, ends included.
     */
    public boolean inTrackTimeRange() {
        if (track == null) {
            return false;
        }
        double start = track.getDisplayTime();
        return currentTime >= start && currentTime <= start + track.getDuration();
    }

    /**
     * Draws the track's box through its transform, so the outline turns and scales with it.
     */
    public void drawFrame(Canvas canvas, Paint paint) {
        if (track == null || !inTrackTimeRange()) {
            return;
        }
        Size size = track.getTrackSize();
        if (size == null || size.getWidth() == 0 || size.getHeight() == 0) {
            return;
        }
        float w = size.getWidth() / 2f;
        float h = size.getHeight() / 2f;
        corners[0] = -w;
        corners[1] = -h;
        corners[2] = w;
        corners[3] = -h;
        corners[4] = w;
        corners[5] = h;
        corners[6] = -w;
        corners[7] = h;
        frameMatrix.setValues(track.getTransform());
        frameMatrix.mapPoints(mappedCorners, corners);
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            canvas.drawLine(mappedCorners[i * 2], mappedCorners[i * 2 + 1], mappedCorners[next * 2], mappedCorners[next * 2 + 1], paint);
        }
    }

    public void translate(float dx, float dy) {
        if (track == null) {
            return;
        }
        float[] position = track.getPosition();
        float[] moved = new float[]{position[0] + dx, position[1] + dy};
        track.setPosition(moved);
        if (listener != null) {
            listener.onScroll(moved[0], moved[1]);
        }
    }

    public void scale(float scaleX, float scaleY) {
        if (track == null) {
            return;
        }
        float[] scale = track.getScale();
        float newX = scale[0] * scaleX;
        float newY = scale[1] * scaleY;
        track.setScale(newX, newY);
        if (listener != null) {
            listener.onScale(newX, newY);
        }
    }

    /**
     * angle is the change since the last rotation event, in degrees.
     */
    public void rotate(float angle) {
        if (track == null) {
            return;
        }
        float rotation = track.getRotation() + angle;
        track.setRotation(rotation);
        if (listener != null) {
            listener.onRotate(rotation);
        }
    }
}
