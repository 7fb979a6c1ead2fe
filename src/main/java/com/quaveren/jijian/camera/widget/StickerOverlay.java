/*
 * Draws an editing frame over the selected sticker and turns touches into sticker edits through
 * SXStickerManager. Each draw asks the manager for the selected sticker's corner box, maps it into
 * view space with surfaceMatrix, and draws the outline and corner icons rotated to match the top
 * edge. Touches are first mapped back into sticker space with the inverse matrix, then handed to
 * GestureDetector, which records in iconPressed whether an icon was hit on down. The scale and
 * rotation detectors get the rest. The locked flag picks whether gestures move the whole sticker
 * or call the manager's source* methods. StickerDelegate is told about edit, handle and delete
 * taps and supplies each sticker's type.
 */
package com.quaveren.jijian.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.standardtemplate.util.RotationGestureDetector;
import com.quaveren.sxvideoengine.SXStickerManager;

import java.lang.reflect.Field;

public class StickerOverlay extends View {

    private static final String TAG = "StickerOverlay";

    private Drawable iconDelete;
    private Drawable iconEdit;
    private Drawable iconLock;
    private Drawable iconHandle;
    private Drawable iconLocked;

    private int iconRadius;

    private String stickerSelected;

    private boolean showEdit = true;
    private boolean showLock = true;
    private boolean locked = true;

    /**
     * Maps sticker-space points to view pixels; invertMatrix must always hold its inverse for
     * touch mapping to match what is drawn.
     */
    private Matrix surfaceMatrix = new Matrix();
    private Matrix invertMatrix = new Matrix();
    /**
     * Four corners as x,y pairs in sticker space: 0-1 delete corner, 2-3 edit corner, 4-5 handle
     * corner, 6-7 lock corner.
     */
    private float[] framePoints = new float[8];
    private float[] mappedPoints = new float[8];
    /**
     * Direction of the edge from corner 0 to corner 1 in degrees, used to tilt every icon with the
     * sticker.
     */
    private float angle;
    private Path path = new Path();

    /**
     * Scale and rotation captured when the handle is pressed, so handle drags set absolute values
     * instead of compounding per move.
     */
    float[] downScale = new float[]{1, 1};
    float downRotation = 0;
    PointF downPoint = new PointF();
    PointF downMidPoint = new PointF();

    private StickerDelegate delegate;
    private SXStickerManager stickerManager;
    private Drawable iconPressed;

    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotationDetector;
    private GestureDetector gestureDetector;
    private Paint framePaint;

    public StickerOverlay(Context context) {
        this(context, null);
    }

    public StickerOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(getResources().getColor(R.color.colorAccent));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);

        initIcons();
        initGestureListener();
    }

    /**
     * Keeps the given matrix by reference and recomputes its inverse. Call this whenever the
     * surface transform changes, or touches and the frame will be misaligned.
     */
    public void setSurfaceMatrix(Matrix matrix) {
        this.surfaceMatrix = matrix;
        matrix.invert(invertMatrix);
        surfaceMatrix.mapPoints(mappedPoints, framePoints);
        invalidate();
    }

    public void onAddSticker(String stickerId, int duration) {
        stickerSelected = stickerId;
        locked = true;
        invalidate();
    }

    public void setSelectedStickerId(String stickerId) {
        stickerSelected = stickerId;
        locked = true;
        invalidate();
    }

    /**
     * Refreshes framePoints from the manager on every draw. A null box means the sticker no longer
     * exists, so the selection is dropped. For example, box (0,0),(100,0),(100,50),(0,50) gives
     * atan2(0,100) = 0 degrees.
     */
    private void setStickerFramePoints() {
        if (stickerManager == null) {
            return;
        }
        float[] points = stickerManager.getStickerBoundingBox(stickerSelected);
        if (points != null) {
            framePoints = points;
            surfaceMatrix.mapPoints(mappedPoints, points);
            angle = (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0]));
        } else {
            stickerSelected = null;
        }
    }


    public void setStickerManager(SXStickerManager stickerManager) {
        this.stickerManager = stickerManager;
    }

    private void initIcons() {
        iconEdit = getDrawable(R.drawable.icon_text_edit);
        iconDelete = getDrawable(R.drawable.icon_bianjishanchu);
        iconLock = getDrawable(R.drawable.icon_shangsuo);
        iconHandle = getDrawable(R.drawable.icon_bianjixuanzhuan1);
        iconLocked = getDrawable(R.drawable.icon_shangsuo_b);
        iconRadius = iconEdit.getIntrinsicWidth() / 2;
    }

    /**
     * Centres the bounds on the origin, so translating the canvas to a corner draws the icon
     * centred on that corner.
     */
    private Drawable getDrawable(int id) {
        Drawable drawable = getResources().getDrawable(id);
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);
        return drawable;
    }


    /**
     * Raises ScaleGestureDetector's private minimum span to 20 by reflection so pinches start at
     * that finger distance. If the field is not found, the error is only printed and the default
     * span stays.
     */
    private void initGestureListener() {
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        rotationDetector = new RotationGestureDetector(new RotationListener());
        try {
            Field mMinSpan = ScaleGestureDetector.class.getDeclaredField("mMinSpan");
            mMinSpan.setAccessible(true);
            mMinSpan.set(scaleDetector, 20);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setStickerFramePoints();
        if (stickerSelected == null) {
            return;
        }
        float[] points = mappedPoints;
        path.reset();
        path.moveTo(points[0], points[1]);
        path.lineTo(points[2], points[3]);
        path.lineTo(points[4], points[5]);
        path.lineTo(points[6], points[7]);
        path.close();

        canvas.drawPath(path, framePaint);

        canvas.save();
        canvas.translate(points[0], points[1]);
        canvas.rotate(angle);
        iconDelete.draw(canvas);
        canvas.restore();

        // Type 1 shows edit and lock, type 2 shows edit only, and any other type, including 0 when
        // there is no delegate, shows neither. Delete and handle are always drawn.
        int type = delegate != null ? delegate.getStickerType(stickerSelected) : 0;
        if (type == 1) {
            showEdit = true;
            showLock = true;
        } else if (type == 2) {
            showEdit = true;
            showLock = false;
        } else {
            showEdit = false;
            showLock = false;
        }
        if (showEdit) {
            canvas.save();
            canvas.translate(points[2], points[3]);
            canvas.rotate(angle);
            iconEdit.draw(canvas);
            canvas.restore();
        }

        if (showLock) {
            canvas.save();
            canvas.translate(points[6], points[7]);
            canvas.rotate(angle);
            // The locked state shows iconLocked, but hit testing always reports iconLock for that
            // corner.
            if (locked) {
                iconLocked.draw(canvas);
            } else {
                iconLock.draw(canvas);
            }
            canvas.restore();
        }

        canvas.save();
        canvas.translate(points[4], points[5]);
        canvas.rotate(angle);
        iconHandle.draw(canvas);
        canvas.restore();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // view ---> image
        event.transform(invertMatrix);
        // The event was already transformed in place above, so every listener gets sticker-space
        // coordinates.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            gestureDetector.onTouchEvent(event);
            iconPressed = null;
            return true;
        }

        if (iconPressed != null && iconPressed != iconHandle) {
            // 用户触摸了一个非 RotateScale 的 icon，不需要继续处理缩放和旋转
            return true;
        }

        gestureDetector.onTouchEvent(event);
        if (iconPressed != null) {
            // rotate or scale 由 GestureDetector 处理
            return true;
        }


        scaleDetector.onTouchEvent(event);
        rotationDetector.onTouchEvent(event);
        return true;
    }

    // 判断点击了哪个图标
    private Drawable getIconAtPoint(float x, float y) {

        // handle
        if (Math.abs(framePoints[4] - x) <= iconRadius && Math.abs(framePoints[5] - y) <= iconRadius) {
            return iconHandle;
        }

        // lock
        if (showLock && Math.abs(framePoints[6] - x) <= iconRadius && Math.abs(framePoints[7] - y) <= iconRadius) {
            return iconLock;
        }

        // edit
        if (showEdit && Math.abs(framePoints[2] - x) <= iconRadius && Math.abs(framePoints[3] - y) <= iconRadius) {
            return iconEdit;
        }

        // delete
        if (Math.abs(framePoints[0] - x) <= iconRadius && Math.abs(framePoints[1] - y) <= iconRadius) {
            return iconDelete;
        }
        return null;
    }

    /**
     * Centre of the axis-aligned box around the four corners, not the corner average. Corners
     * (0,0),(100,0),(100,50),(0,50) give (50,25).
     */
    private void setDownMidPoint() {
        PointF min = new PointF(framePoints[0], framePoints[1]);
        PointF max = new PointF(min.x, min.y);

        for (int i = 1; i < 4; i++) {
            min.x = Math.min(min.x, framePoints[i * 2]);
            min.y = Math.min(min.y, framePoints[i * 2 + 1]);

            max.x = Math.max(max.x, framePoints[i * 2]);
            max.y = Math.max(max.y, framePoints[i * 2 + 1]);
        }

        downMidPoint.set((max.x + min.x) / 2, (max.y + min.y) / 2);
    }

    /**
     * Ratio of the finger's current distance from the centre to its distance at down. With centre
     * (50,25), a down point at (100,50) is 55.9 away; moving to (150,75) is 111.8 away, giving
     * scale 2.
     */
    private float calculateScale(float x, float y) {
        float x1 = x - downMidPoint.x;
        float y1 = y - downMidPoint.y;
        double d = Math.sqrt(x1 * x1 + y1 * y1);

        x1 = downPoint.x - downMidPoint.x;
        y1 = downPoint.y - downMidPoint.y;
        x1 *= x1;
        y1 *= y1;
        double d0 = Math.sqrt(x1 + y1);

        float scale = (float) (d / d0);
        return scale;
    }

    /**
     * Angle swept around the centre since down, in degrees, without wrapping, so the result lies
     * between -360 and 360. With centre (50,25), a down point at (100,25) is 0 degrees and a move
     * to (50,75) is 90 degrees, giving 90.
     */
    private float calculateRotation(float x, float y) {
        float x1 = x - downMidPoint.x;
        float y1 = y - downMidPoint.y;
        float rotation = (float) Math.toDegrees(Math.atan2(y1, x1));

        x1 = downPoint.x - downMidPoint.x;
        y1 = downPoint.y - downMidPoint.y;
        return rotation - (float) Math.toDegrees(Math.atan2(y1, x1));
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The sticker touched at down, or null when the press hit empty space; onSingleTapUp uses
         * null to clear the selection.
         */
        private String downSticker;

        @Override
        public boolean onDown(MotionEvent e) {
            // 判断是否点击了图标
            if (stickerSelected != null) {
                iconPressed = getIconAtPoint(e.getX(), e.getY());
                if (iconPressed != null) {
                    downSticker = stickerSelected;
                    if (iconPressed == iconHandle) {
                        setDownMidPoint();
                        downPoint.set(e.getX(), e.getY());
                        downScale = stickerManager.getStickerScale(stickerSelected);
                        downRotation = stickerManager.getStickerRotation(stickerSelected);
                    }

                    // 点击图标，下层不需要拦截事件，直接返回 false
                    return false;
                }
            }


            // Tapping a different sticker selects it and resets it to locked. Tapping the already
            // selected one changes nothing.
            downSticker = stickerManager.getStickerAtPoint(e.getX(), e.getY());
            if (downSticker != null && !downSticker.equals(stickerSelected)) {
                locked = true;
                stickerSelected = downSticker;
                invalidate();
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap that started on no sticker and no icon deselects. downSticker is then reset
            // for the next gesture.
            if (downSticker == null) {
                stickerSelected = null;
                invalidate();
            }
            downSticker = null;

            if (iconPressed == iconLock) {
                locked = !locked;
                invalidate();
            } else if (iconPressed == iconDelete) {
                // The manager is updated before the delegate is notified, and both get the id
                // before the selection is cleared.
                stickerManager.removeSticker(stickerSelected);
                if (delegate != null) {
                    delegate.onStickerDelete(stickerSelected);
                }
                stickerSelected = null;
                invalidate();
            } else if (iconPressed == iconEdit) {
                if (delegate != null) {
                    delegate.onClickEdit(stickerSelected);
                }
            } else if (iconPressed == iconHandle) {
                if (delegate != null) {
                    delegate.onClickHandle(stickerSelected);
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (iconPressed == iconHandle) {
                float scale = calculateScale(e2.getX(), e2.getY());
                float rotation = calculateRotation(e2.getX(), e2.getY());
                stickerManager.setStickerScale(stickerSelected, scale * downScale[0], scale * downScale[1]);
                stickerManager.setStickerRotation(stickerSelected, rotation + downRotation);
                invalidate();
            } else {
                if (locked) {
                    stickerManager.stickerTranslate(stickerSelected, -distanceX, -distanceY);
                    invalidate();
                } else {
                    // Unlocked drags go to sourceTranslate with 0 and do not invalidate, since the
                    // frame box is not changed.
                    stickerManager.sourceTranslate(stickerSelected, 0, -distanceX, -distanceY);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            if (locked) {
                float[] values = stickerManager.getStickerScale(stickerSelected);
                stickerManager.setStickerScale(stickerSelected, values[0] * scaleFactor, values[1] * scaleFactor);
                invalidate();
            } else {
                stickerManager.sourceScale(stickerSelected, 0, scaleFactor, scaleFactor);
            }
            return true;
        }

    }

    private class RotationListener extends RotationGestureDetector.SimpleOnRotationGestureListener {
        @Override
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            // Per-event angle added to the current rotation, mirroring onScale: locked rotates the
            // sticker, unlocked calls sourceRotate with 0.
            float angle = rotationDetector.getAngle();
            if (locked) {
                float rotation = stickerManager.getStickerRotation(stickerSelected);
                stickerManager.setStickerRotation(stickerSelected, rotation + angle);
                invalidate();
            } else {
                stickerManager.sourceRotate(stickerSelected, 0, angle);
            }
            return super.onRotation(rotationDetector);
        }
    }

    public void setStickerActionListener(StickerDelegate listener) {
        this.delegate = listener;
    }

    /**
     * Callbacks receive the selected sticker id. getStickerType is queried on every draw to choose
     * which icons appear.
     */
    public interface StickerDelegate {
        void onClickEdit(String stickerId);

        void onClickHandle(String stickerId);

        void onStickerDelete(String stickerId);

        int getStickerType(String stickerId);
    }
}
