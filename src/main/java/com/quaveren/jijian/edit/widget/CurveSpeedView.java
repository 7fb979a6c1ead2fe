/*
 * Draws and edits a speed curve made of control points joined by smooth cubic segments, with a
 * playhead line across it. setActionName or reset fills the points, either from a copy saved in
 * EditActivity or from a preset spread over frame, which onSizeChanged must have set first. Touch
 * events then either drag a point or move the playhead, and each change goes to ActionListener.
 * points2Shape turns the pixel points into clip fractions and speed factors for an SXShape, so it
 * needs the same frame the points were laid out in.
 */
package com.quaveren.jijian.edit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.EditActivity;
import com.quaveren.sxedit.SXShape;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor of a speed curve. Control points live in the view's frame (the view inset by the point
 * radius): x runs over the clip from start to end, y is the speed on a log scale with 1x in the
 * middle, 10x at the top and 0.1x at the bottom. Dragging a point changes the curve; dragging
 * elsewhere moves the playhead and seeks. The listener hears the new points, the speed under the
 * finger, the seek position and whether the add button now adds or deletes a point.
 */
public class CurveSpeedView extends View {

    public static class ControlPoint {
        public float x;
        public float y;

        public ControlPoint() {
        }

        ControlPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public interface ActionListener {
        void onPathChanged(List<ControlPoint> points);

        void onIconChanged(int iconResId, String name);

        void onSeek(double progress);

        void onSpeedChange(String speed);

        void onSelect(boolean selected, boolean isInFrame);
    }

    /**
     * speedOf and yOf scale half the frame height by this value, so the top edge reads 10^1 and
     * the bottom edge its inverse, 10^-1.
     */
    private static final float MAX_SPEED_LOG = 1f; // log10(10x)
    private static final String ADD_POINT = "添加点";
    private static final String DELETE_POINT = "删除点";

    /**
     * Kept in order of x from the first point to the last. addPoint, curveY and the drag limits
     * depend on that order, and the first and last points are never removed.
     */
    private final ArrayList<ControlPoint> points = new ArrayList<>();
    private final RectF frame = new RectF();
    /**
     * The point radius in pixels, from 10 dp. It insets the frame, sizes the dots and touch boxes,
     * and sets the line widths.
     */
    private final float radius;
    private ActionListener actionListener;
    private String actionName;
    /**
     * Index into points of the highlighted point, or -1. Only an inner index makes notifyIcon
     * offer deletion.
     */
    private int selectedIndex = -1;
    private boolean draggingPoint;
    /**
     * Set only when a drag actually moves the point, so tapping a point does not report a path
     * change on release.
     */
    private boolean pointMoved;
    /**
     * Playhead as a fraction of the clip, 0..1.
     */
    private double progress;

    private final Paint linePaint = new Paint();
    private final Paint gridPaint = new Paint();
    private final Paint pointPaint = new Paint();
    private final Paint cursorPaint = new Paint();

    public CurveSpeedView(Context context) {
        this(context, null);
    }

    public CurveSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurveSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        linePaint.setColor(getResources().getColor(R.color.colorAccent));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(radius / 4);
        linePaint.setAntiAlias(true);
        gridPaint.setColor(Color.parseColor("#66FFFFFF"));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
        pointPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.WHITE);
        cursorPaint.setStrokeWidth(radius / 4);
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public RectF getFrame() {
        return frame;
    }

    public ArrayList<ControlPoint> getPoints() {
        return points;
    }

    /**
     * Loads the curve named name: the points saved under it in EditActivity, otherwise the preset.
     * Must run once the view has its size (the caller posts it).
     */
    public void setActionName(String name) {
        actionName = name;
        // The saved points are copied one by one, so dragging here does not change the list
        // EditActivity holds.
        ArrayList<ControlPoint> saved = null;
        if (getContext() instanceof EditActivity) {
            saved = ((EditActivity) getContext()).getPointInfo(name);
        }
        points.clear();
        if (saved != null) {
            for (ControlPoint p : saved) {
                points.add(new ControlPoint(p.x, p.y));
            }
        } else {
            initPreset(name);
        }
        selectedIndex = -1;
        notifyIcon();
        invalidate();
    }

    /**
     * Back to the preset curve of the current name.
     */
    public void reset() {
        points.clear();
        initPreset(actionName);
        selectedIndex = -1;
        notifyIcon();
        notifyPathChanged();
        invalidate();
    }

    /**
     * The first switch fixes how many points the preset has, and the second places them. A null or
     * unknown name falls back to five flat points at 1x.
     */
    private void initPreset(String name) {
        int count;
        if (name == null) {
            name = "";
        }
        switch (name) {
            case "蒙太奇":
                count = 6;
                break;
            case "英雄时刻":
                count = 8;
                break;
            case "子弹时间":
                count = 6;
                break;
            case "跳接":
                count = 5;
                break;
            case "闪进":
            case "闪出":
                count = 4;
                break;
            default:
                count = 5;
                break;
        }
        for (int i = 0; i < count; i++) {
            points.add(new ControlPoint());
        }
        switch (name) {
            case "蒙太奇":
                initMTQPoints(points, frame, radius);
                break;
            case "英雄时刻":
                initYXSKPoints(points, frame, radius);
                break;
            case "子弹时间":
                initZDSJPoints(points, frame, radius);
                break;
            case "跳接":
                initTJPoints(points, frame, radius);
                break;
            case "闪进":
                initSJPoints(points, frame, radius);
                break;
            case "闪出":
                initSCPoints(points, frame, radius);
                break;
            default:
                initPointsDefault(points, frame);
                break;
        }
    }

    /**
     * Adds a point on the curve at the playhead and selects it.
     */
    public void addPoint() {
        // The playhead's x in the frame. For example, progress 0.25 on a frame from 20 to 420
        // gives x = 120.
        float x = (float) (frame.left + progress * frame.width());
        int index = 0;
        while (index < points.size() && points.get(index).x < x) {
            index++;
        }
        // index is the first point at or right of x. A value of 0 or size means x is not strictly
        // inside the first-to-last span, so nothing is added and the ends stay first and last.
        if (index == 0 || index == points.size()) {
            return;
        }
        // The new y is interpolated linearly between the two neighbours by curveY.
        ControlPoint point = new ControlPoint(x, curveY(x));
        points.add(index, point);
        selectedIndex = index;
        notifyIcon();
        notifyPathChanged();
        invalidate();
    }

    /**
     * Removes the selected point; the first and last points stay.
     */
    public void deletePoint() {
        if (selectedIndex > 0 && selectedIndex < points.size() - 1) {
            points.remove(selectedIndex);
            selectedIndex = -1;
            notifyIcon();
            notifyPathChanged();
            invalidate();
        }
    }

    /**
     * Moves the playhead; progress is a fraction of the clip.
     */
    public void updateTime(double progress) {
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame is the view inset by radius on every side, so dots drawn at its edges stay
        // inside the view.
        frame.set(radius, radius, w - radius, h - radius);
    }

    private float curveY(float x) {
        for (int i = 0; i < points.size() - 1; i++) {
            ControlPoint a = points.get(i);
            ControlPoint b = points.get(i + 1);
            if (x >= a.x && x <= b.x) {
                // A zero-width segment uses its left point's y instead of dividing by zero.
                float t = b.x == a.x ? 0 : (x - a.x) / (b.x - a.x);
                return a.y + (b.y - a.y) * t;
            }
        }
        // An x outside every segment reads as the middle of the frame, which is 1x.
        return frame.centerY();
    }

    private static float speedOf(float y, RectF frame) {
        // Example with a frame from 0 to 200: y = 50 gives (100 - 50) / 100 = 0.5, so 10^0.5 ≈
        // 3.2x. y = 100 gives 1x and y = 200 gives 0.1x.
        float log = (frame.centerY() - y) / (frame.height() / 2f) * MAX_SPEED_LOG;
        return (float) Math.pow(10, log);
    }

    private static float yOf(float speed, RectF frame) {
        // The inverse of speedOf. For example, 8x gives a log of about 0.90, so y sits 0.90 of the
        // half-height above the centre. The speed must be above 0, and the presets pass only
        // positive values.
        float log = (float) Math.log10(speed) / MAX_SPEED_LOG;
        return frame.centerY() - log * frame.height() / 2f;
    }

    /**
     * Spreads the points evenly over the frame at the given speeds (one per point).
     */
    private static void fill(ArrayList<ControlPoint> points, RectF rect, float... speeds) {
        int n = points.size();
        for (int i = 0; i < n; i++) {
            ControlPoint p = points.get(i);
            // With n points, i steps evenly from left to right; for example, 5 points on a width
            // of 400 land every 100 px. A single point sits at the left edge.
            p.x = n == 1 ? rect.left : rect.left + rect.width() * i / (n - 1);
            // When there are fewer speeds than points, the last speed repeats, so the default
            // preset's single 1x covers all its points.
            p.y = yOf(speeds[Math.min(i, speeds.length - 1)], rect);
        }
    }

    /**
     * Keeps points at least one point radius inside the frame's top and bottom.
     */
    private static void keepInside(ArrayList<ControlPoint> points, RectF rect, float radius) {
        for (ControlPoint p : points) {
            // Speeds near the top or bottom would put a dot on the border. This clamp pulls them
            // in, so a preset speed can read back lower or higher than listed.
            p.y = Math.max(rect.top + radius, Math.min(rect.bottom - radius, p.y));
        }
    }

    public static void initPointsDefault(ArrayList<ControlPoint> points, RectF rect) {
        fill(points, rect, 1f);
    }

    /** 闪出: normal, then faster and faster to the end. */
    public static void initSCPoints(ArrayList<ControlPoint> points, RectF rect, float radius) {
        fill(points, rect, 1f, 1f, 3f, 8f);
        keepInside(points, rect, radius);
    }

    /** 闪进: fast at the start, slowing to normal. */
    public static void initSJPoints(ArrayList<ControlPoint> points, RectF rect, float radius) {
        fill(points, rect, 8f, 3f, 1f, 1f);
        keepInside(points, rect, radius);
    }

    /** 跳接: normal, a jump in the middle, normal. */
    public static void initTJPoints(ArrayList<ControlPoint> points, RectF rect, float radius) {
        fill(points, rect, 1f, 1f, 8f, 1f, 1f);
        keepInside(points, rect, radius);
    }

    /** 子弹时间: fast, a slow middle, fast. */
    public static void initZDSJPoints(ArrayList<ControlPoint> points, RectF rect, float radius) {
        fill(points, rect, 3f, 3f, 0.3f, 0.3f, 3f, 3f);
        keepInside(points, rect, radius);
    }

    /** 英雄时刻: quick, a long slow moment, quick again. */
    public static void initYXSKPoints(ArrayList<ControlPoint> points, RectF rect, float radius) {
        fill(points, rect, 2f, 2f, 0.5f, 0.25f, 0.25f, 0.5f, 2f, 2f);
        keepInside(points, rect, radius);
    }

    /** 蒙太奇: alternating fast and slow. */
    public static void initMTQPoints(ArrayList<ControlPoint> points, RectF rect, float radius) {
        fill(points, rect, 3f, 0.5f, 3f, 0.5f, 3f, 0.5f);
        keepInside(points, rect, radius);
    }

    /**
     * Writes the curve into shape as a polyline: x is the fraction of the clip (0..1) and y the
     * speed factor at that point.
     */
    public static void points2Shape(List<ControlPoint> points, SXShape shape, RectF frame) {
        for (int i = 0; i < points.size(); i++) {
            ControlPoint p = points.get(i);
            // x becomes a fraction of the frame width, 0 at the left edge. A zero-width frame maps
            // every x to 0.
            float x = frame.width() == 0 ? 0 : (p.x - frame.left) / frame.width();
            // y goes back to a speed factor through the same log scale that placed it.
            float speed = speedOf(p.y, frame);
            // The first point opens the polyline, and each later point extends it.
            if (i == 0) {
                shape.moveTo(x, speed);
            } else {
                shape.lineTo(x, speed);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(frame.left, frame.centerY(), frame.right, frame.centerY(), gridPaint);
        canvas.drawRect(frame, gridPaint);
        if (!points.isEmpty()) {
            Path path = new Path();
            ControlPoint first = points.get(0);
            path.moveTo(first.x, first.y);
            for (int i = 1; i < points.size(); i++) {
                ControlPoint a = points.get(i - 1);
                ControlPoint b = points.get(i);
                // Both control points share the segment's middle x and take the end heights. Each
                // segment therefore leaves and enters its points flat, which gives an S-shaped
                // join between speed levels.
                float midX = (a.x + b.x) / 2;
                path.cubicTo(midX, a.y, midX, b.y, b.x, b.y);
            }
            canvas.drawPath(path, linePaint);
            for (int i = 0; i < points.size(); i++) {
                ControlPoint p = points.get(i);
                pointPaint.setColor(i == selectedIndex ? getResources().getColor(R.color.colorAccent) : Color.WHITE);
                canvas.drawCircle(p.x, p.y, radius * 0.6f, pointPaint);
            }
        }
        float cursorX = (float) (frame.left + progress * frame.width());
        // The playhead spans the full view height, not only the frame.
        canvas.drawLine(cursorX, 0, cursorX, getHeight(), cursorPaint);
    }

    private int findPoint(float x, float y) {
        for (int i = 0; i < points.size(); i++) {
            ControlPoint p = points.get(i);
            // The hit box around each point is four radii wide and tall. Where boxes overlap, the
            // lowest index wins.
            if (Math.abs(p.x - x) < radius * 2 && Math.abs(p.y - y) < radius * 2) {
                return i;
            }
        }
        return -1;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over a gesture that starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                int index = findPoint(x, y);
                pointMoved = false;
                if (index >= 0) {
                    selectedIndex = index;
                    draggingPoint = true;
                    // Touching a point moves the playhead onto it and seeks there.
                    progress = (points.get(index).x - frame.left) / frame.width();
                    if (actionListener != null) {
                        actionListener.onSelect(true, true);
                        actionListener.onSeek(progress);
                    }
                } else {
                    draggingPoint = false;
                    moveCursor(x);
                    if (actionListener != null) {
                        actionListener.onSelect(false, frame.contains(x, y));
                    }
                }
                notifyIcon();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingPoint && selectedIndex >= 0) {
                    ControlPoint p = points.get(selectedIndex);
                    // y is limited to the frame itself, not to the radius margin that keepInside
                    // applies to presets.
                    p.y = Math.max(frame.top, Math.min(frame.bottom, y));
                    // The ends keep their x; inner points stay between their neighbours.
                    if (selectedIndex > 0 && selectedIndex < points.size() - 1) {
                        float minX = points.get(selectedIndex - 1).x + radius;
                        float maxX = points.get(selectedIndex + 1).x - radius;
                        // If the neighbours are closer than two radii there is no room left, and x
                        // stays where it was.
                        if (minX <= maxX) {
                            p.x = Math.max(minX, Math.min(maxX, x));
                        }
                    }
                    progress = (p.x - frame.left) / frame.width();
                    pointMoved = true;
                    if (actionListener != null) {
                        actionListener.onSpeedChange(String.format("%.1f", speedOf(p.y, frame)));
                    }
                } else {
                    moveCursor(x);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The path is reported once, on release, and only if the point moved. Playhead
                // drags report nothing here because they seek on each move.
                if (draggingPoint && pointMoved) {
                    notifyPathChanged();
                }
                draggingPoint = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moves the playhead to x and seeks; a point under the playhead becomes the selected one, so
     * the button deletes it.
     */
    private void moveCursor(float x) {
        float clamped = Math.max(frame.left, Math.min(frame.right, x));
        progress = frame.width() == 0 ? 0 : (clamped - frame.left) / frame.width();
        selectedIndex = -1;
        for (int i = 0; i < points.size(); i++) {
            // Selects a point within one radius of the playhead; only the first match in index
            // order is taken.
            if (Math.abs(points.get(i).x - clamped) < radius) {
                selectedIndex = i;
                break;
            }
        }
        if (actionListener != null) {
            actionListener.onSeek(progress);
        }
        notifyIcon();
    }

    private void notifyIcon() {
        if (actionListener == null) {
            return;
        }
        // The end points cannot be deleted, so they offer adding instead.
        if (selectedIndex > 0 && selectedIndex < points.size() - 1) {
            actionListener.onIconChanged(R.drawable.icon_shanchu, DELETE_POINT);
        } else {
            actionListener.onIconChanged(R.drawable.icon_add, ADD_POINT);
        }
    }

    private void notifyPathChanged() {
        if (actionListener != null) {
            // The listener receives the live list rather than a copy, so it sees later edits too.
            actionListener.onPathChanged(points);
        }
    }
}
