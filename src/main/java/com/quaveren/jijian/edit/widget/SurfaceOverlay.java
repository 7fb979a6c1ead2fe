/*
 * Draws editing frames over the video preview and turns touches on it into changes to the selected
 * track. The current mode picks which helper draws and gets gestures: the transform frame for
 * clips and picture-in-picture, the text box for text and stickers, or the mask. Drawing and touch
 * share the container's matrix, so both work in track coordinates. Drag, pinch and twist pass
 * through three detectors to the active helper, and then the edit manager redraws the current
 * frame. Track selection and playback callbacks keep the helpers pointed at the selected track.
 * setSurfaceContainer must be called before the first draw or touch.
 */
package com.quaveren.jijian.edit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.listener.TrackActionListener;
import com.quaveren.jijian.edit.listener.TrackViewListener;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.standardtemplate.util.RotationGestureDetector;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;
import com.quaveren.sxedit.util.PointF;

import java.lang.reflect.Field;
import java.util.List;

public class SurfaceOverlay extends View implements TrackViewListener, TrackActionListener {
    private static final String TAG = "SurfaceOverlay";

    /**
     * Its mMatrix maps track coordinates to view coordinates; onDraw concatenates it and
     * onTouchEvent inverts it.
     */
    private AspectRatioFrameLayout mSurfaceContainer;
    private ScaleGestureDetector mScaleDetector;
    private RotationGestureDetector mRotationDetector;
    private GestureDetector mGestureDetector;
    private Paint mPaint;
    private OverlayListener listener;

    private TextBoxView textBoxView = new TextBoxView();
    private TrackFrame trackFrame = new TrackFrame();
    private MaskView maskView = new MaskView();
    /**
     * One of the MOD_ constants; while it is MOD_NONE, onTouchEvent declines every touch and
     * onDraw draws nothing.
     */
    private int currentMod = MOD_NONE;
    private Matrix invertMatrix = new Matrix();
    /**
     * Set from a down on the text box's rotate corner until up or cancel; while set, moves go to
     * textBoxView.handleMove and skip the three detectors.
     */
    private boolean handleText = false;
    /**
     * Filled lazily by getEditManager; onSingleTapConfirmed reads the field directly and relies on
     * onDown, which runs first in text mode, having filled it.
     */
    private SXEditManager editManager;

    public SurfaceOverlay(Context context) {
        this(context, null);
    }

    public SurfaceOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurfaceOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        try {
            // Uses reflection to set the detector's private minimum finger span to 20 pixels; if
            // the field is missing or inaccessible, the stack trace is printed and the default
            // span is kept.
            Field mMinSpanField = mScaleDetector.getClass().getDeclaredField("mMinSpan");
            mMinSpanField.setAccessible(true);
            mMinSpanField.set(mScaleDetector, 20);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        mRotationDetector = new RotationGestureDetector(new RotationListener());
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.colorAccent));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(4);

        textBoxView.initIcon(getResources());
        // Forwards the frame's drag, scale and rotate deltas to the overlay listener without a
        // null check, so setListener must be called before the frame reports anything.
        trackFrame.setListener(new TrackFrame.ActionListener() {
            @Override
            public void onScroll(float dx, float dy) {
                listener.onScroll(dx, dy);
            }

            @Override
            public void onScale(float scaleX, float scaleY) {
                listener.onScale(scaleX, scaleY);
            }

            @Override
            public void onRotate(float angle) {
                listener.onRotate(angle);
            }
        });
        textBoxView.setActionListener(new TextBoxView.ActionListener() {
            @Override
            public void onClickEdit(SXTrack track) {
                if (SurfaceOverlay.this.listener != null) {
                    SurfaceOverlay.this.listener.onEditTrack(track);
                }
            }

            @Override
            public void onClickDelete(SXTrack track) {
                // The track is removed through the action listener, the click selection is cleared
                // before the timeline drops the track, and the preview frame is refreshed last.
                ActionManager.getInstance().getListener().removeTrack(track);
                TrackActionManager.getInstance().cancelSelectTrackByClick();
                TrackActionManager.getInstance().removeTrack(track);
                ActionManager.getInstance().getListener().updateCurrentFrame();
            }

            @Override
            public void onClickCopy(SXTrack track) {
                final SXTrack copyTrack = ActionManager.getInstance().getListener().copyTrack(track);
                if (copyTrack != null) {
                    // The text and sticker groups are added back to the timeline at index 2; if
                    // the copy is null, nothing happens.
                    TrackActionManager.getInstance().addTrackGroup(ActionManager.getInstance().getListener().getTextStickerGroups(), 2);
                    // The copy is selected only inside the update callback, that is, after the
                    // frame refresh has finished.
                    ActionManager.getInstance().getListener().updateCurrentFrame(new SXEditManager.UpdateListener() {
                        @Override
                        public void onUpdateFinish() {
                            TrackActionManager.getInstance().onTrackSelect(copyTrack, true);
                        }
                    });
                }
            }
        });
    }

    public void setSurfaceContainer(AspectRatioFrameLayout mSurfaceContainer) {
        this.mSurfaceContainer = mSurfaceContainer;
    }

    /**
     * Recomputes the text box corners from the track's current size; updateTrackSize reads the
     * track without a null check, so a text track must be set.
     */
    public void onFrameChanged() {
        textBoxView.updateTrackSize();
    }

    public void updateMask() {
        maskView.clearMask();
        invalidate();
    }

    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Every helper draws in track coordinates, the same space that onTouchEvent maps touches
        // into.
        canvas.concat(mSurfaceContainer.mMatrix);
        switch (currentMod) {
            case MOD_NONE:
                break;
            case MOD_CLIP:
                trackFrame.drawFrame(canvas, mPaint);
                break;
            case MOD_TEXT:
                // The accent color is set again on each text-mode draw because the next step
                // leaves the shared paint red.
                mPaint.setColor(getResources().getColor(R.color.colorAccent));
                textBoxView.draw(canvas, mPaint);
                mPaint.setColor(Color.RED);
                maskView.draw(canvas);
                break;
            case MOD_PIP:
                trackFrame.drawFrame(canvas, mPaint);
                break;
            case MOD_MASK:
                maskView.draw(canvas);
                break;
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentMod == MOD_NONE) {
            return false;
        }
        // transform changes the event itself, so the handle check, the move handling and all three
        // detectors see track coordinates.
        mSurfaceContainer.mMatrix.invert(invertMatrix);
        event.transform(invertMatrix);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down on the rotate corner enters text mode and returns early, so the detectors
                // never see the down of that gesture.
                if (textBoxView.isHandle(event.getX(), event.getY())) {
                    handleText = true;
                    setCurrentMod(MOD_TEXT);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (handleText) {
                    textBoxView.handleMove(event.getX(), event.getY());
                    getEditManager().updateCurrentFrame();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            // Up and cancel clear the handle flag but still go on to the detectors, so they can
            // end their own gestures.
            case MotionEvent.ACTION_CANCEL:
                handleText = false;
                break;
        }
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mRotationDetector.onTouchEvent(event);
        // Once the mode is not MOD_NONE, every event is consumed, so the view keeps getting the
        // rest of the gesture.
        return true;
    }

    public void setCurrentMod(int mod) {
        this.currentMod = mod;
        invalidate();
    }

    public void showTrackFrame(SXRenderTrack track) {
        trackFrame.setTrack(track);
        invalidate();
    }

    public void showTextFrame(SXRenderTrack track) {
        textBoxView.setTrack(track);
        invalidate();
    }

    public void showMask(SXMediaTrack track) {
        maskView.setTrack(track);
        invalidate();
    }

    private boolean editing;

    /**
     * Also passed to the text box, which hides and ignores the edit and copy icons while it is
     * true; in text mode an empty tap unselects the track only when this is false.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        textBoxView.setEditing(editing);
        invalidate();
    }

    /**
     * Values for setCurrentMod; onDraw and each gesture listener switch on them.
     */
    public static final int MOD_NONE = 0, MOD_CLIP = 1, MOD_TEXT = 2, MOD_PIP = 3, MOD_MASK = 4;

    @Override
    public void updateScaleSize(float scale) {

    }

    @Override
    public void removeTrack(SXTrack track) {

    }

    @Override
    public void addEffect(SXEffect effect) {

    }

    @Override
    public void removeEffect(SXEffect effect) {

    }

    @Override
    public boolean canBeAddEffect(SXEffect effect) {
        return false;
    }

    @Override
    public void addTrack(SXTrack track) {

    }

    @Override
    public void updateTrackDuration(SXTrack track) {

    }

    @Override
    public void updateEffectDuration(SXEffect effect) {

    }

    @Override
    public void updateMaxDuration(double maxDuration, boolean needSeekTime) {

    }

    @Override
    public void updateEffect(SXEffect effect) {

    }

    @Override
    public void hideDetailFragment() {

    }

    @Override
    public void onClickTransition(SXTrack track) {

    }

    @Override
    public void addEffectList(List<SXEffect> effects, int index) {

    }

    @Override
    public void cancelSelectEffectByClick() {

    }

    @Override
    public void onEffectSelect(SXEffect effect, boolean fragmentShow) {

    }

    @Override
    public void onEffectUnSelect(SXEffect effect) {

    }

    @Override
    public void updateTrack(SXTrack track) {

    }

    @Override
    public boolean isClicked() {
        return false;
    }

    @Override
    public void addMainTrack(List<SXMediaTrack> tracks) {

    }

    @Override
    public void removeMainTrack(SXMediaTrack track) {

    }

    @Override
    public void updateMainTrack(SXMediaTrack track) {

    }

    @Override
    public void updateMainTrackDuration(SXMediaTrack track) {

    }

    @Override
    public void addTrackGroup(List<SXTrackGroup> trackGroup, int index) {

    }

    @Override
    public void cancelSelectTrackByClick() {

    }

    @Override
    public void onMovingUp() {

    }

    @Override
    public void onMovingDown() {

    }

    @Override
    public void onTouchScroll() {

    }

    @Override
    public void onProgressChanged(double currentTime) {
        // In mask mode, the mask shows only while the time lies within the selected track's span,
        // ends included. For example, with start 2.0 and duration 3.0, time 5.0 keeps the mask and
        // 5.1 hides it. The cast requires the selected track to be an SXMediaTrack.
        if (currentMod == MOD_MASK) {
            SXMediaTrack track = (SXMediaTrack) TrackActionManager.getInstance().getCurrentSelectTrack();
            if (track.getStartTime() > currentTime || track.getStartTime() + track.getDuration() < currentTime) {
                maskView.setTrack(null);
            } else {
                maskView.setTrack(track);
            }
        }
        // The frame and text box get the time whatever the mode.
        trackFrame.setCurrentTime(currentTime);
        textBoxView.setCurrentTime(currentTime);
        invalidate();
    }

    @Override
    public void onTrackSelect(SXTrack track, boolean fragmentShow) {
        // Type 0 shows the transform frame without changing mode and empties the text box, so a
        // later tap on the text or sticker selects it again. Types 1, 2 and 4 switch to text mode.
        // Any other type is ignored.
        switch (track.getType()) {
            case 0:
                showTrackFrame((SXMediaTrack) track);
                textBoxView.setTrack(null);
                break;
            case 1:
            case 2:
            case 4:
                setCurrentMod(MOD_TEXT);
                showTextFrame((SXRenderTrack) track);
                break;
        }
    }

    @Override
    public void onTrackUnSelect(SXTrack track) {
        // All three helpers are cleared but the mode stays as it was, so later gestures reach
        // helpers that have no track.
        trackFrame.setTrack(null);
        textBoxView.setTrack(null);
        maskView.setTrack(null);
        invalidate();
    }

    /**
     * Gets transform deltas from the track frame and edit requests from the text box's edit icon.
     */
    public interface OverlayListener {
        void onScroll(float x, float y);

        void onScale(float x, float y);

        void onRotate(float degree);

        void onEditTrack(SXTrack track);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (currentMod == MOD_TEXT) {
                // Icon taps are handled first; only a tap that misses every icon goes on to
                // hit-test the tracks.
                if (textBoxView.onSingleTap(e.getX(), e.getY())) {
                    return true;
                }

                float x = e.getX();
                float y = e.getY();
                // hitTest gets 3 as its second argument, the same value onDown uses in text mode.
                SXTrack onHitTrack = editManager.hitTest(new PointF(x, y), 3);
                // A tap on an empty spot unselects the shown text track, unless editing is on.
                if (onHitTrack == null) {
                    if (textBoxView.getTrack() != null) {
                        if (!editing) {
                            TrackActionManager.getInstance().onTrackUnSelect(textBoxView.getTrack());
                        }
                    }
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            switch (currentMod) {
                case MOD_NONE:
                    break;
                case MOD_CLIP:
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated: a finger moving 10 px right gives distanceX -10 and a
                    // translate of +10.
                    trackFrame.translate(-distanceX, -distanceY);
                    break;
                case MOD_TEXT:
                    textBoxView.translate(-distanceX, -distanceY);
                    break;
                case MOD_PIP:
                    trackFrame.translate(-distanceX, -distanceY);
                    break;
                case MOD_MASK:
                    maskView.translate(-distanceX, -distanceY);
                    break;
            }
            // Redraws after every scroll, even in MOD_NONE, which onTouchEvent normally filters
            // out before the detectors.
            getEditManager().updateCurrentFrame();
            invalidate();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (currentMod == MOD_TEXT) {
                float x = e.getX();
                float y = e.getY();
                SXTrack onHitTrack = getEditManager().hitTest(new PointF(x, y), 3);
                SXTrack textTrack = textBoxView.getTrack();
                // Acts only when the hit track differs from the shown one, so a press on the
                // selected track keeps it selected for dragging.
                if (onHitTrack != null && !onHitTrack.equals(textTrack)) {
                    // Keeps the detail panel when the new track has the same type as the shown
                    // one. For example, if the box shows a type-1 track and a type-2 track is hit,
                    // fragmentShow is false and the click selection is cleared first.
                    boolean fragmentShow = textTrack != null && textTrack.getType() == onHitTrack.getType();
                    if (!fragmentShow) {
                        TrackActionManager.getInstance().cancelSelectTrackByClick();
                    }
                    TrackActionManager.getInstance().onTrackSelect(onHitTrack, fragmentShow);
                }
            } else if (currentMod == MOD_PIP) {
                float x = e.getX();
                float y = e.getY();
                // In picture-in-picture mode, hitTest gets 0 and any track hit that is not already
                // framed is selected with its panel shown.
                SXTrack mainTrack = getEditManager().hitTest(new PointF(x, y), 0);
                if (mainTrack != null && !mainTrack.equals(trackFrame.getTrack())) {
                    TrackActionManager.getInstance().onTrackSelect(mainTrack, true);
                }
            }
            return super.onDown(e);
        }

    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, so each call applies a small
            // step, such as 1.05, on top of the last; both axes get the same factor.
            float scale = detector.getScaleFactor();
            switch (currentMod) {
                case MOD_NONE:
                    break;
                case MOD_CLIP:
                    trackFrame.scale(scale, scale);
                    break;
                case MOD_TEXT:
                    textBoxView.scale(scale, scale);
                    break;
                case MOD_PIP:
                    trackFrame.scale(scale, scale);
                    break;
                case MOD_MASK:
                    maskView.scale(scale, scale);
                    break;
            }
            getEditManager().updateCurrentFrame();
            invalidate();
            return true;
        }
    }

    private class RotationListener extends RotationGestureDetector.SimpleOnRotationGestureListener {
        @Override
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            switch (currentMod) {
                case MOD_NONE:
                    break;
                case MOD_CLIP:
                    // The detector's angle goes to the same helper that would get scroll and scale
                    // in this mode, and the frame is then redrawn.
                    trackFrame.rotate(rotationDetector.getAngle());
                    break;
                case MOD_TEXT:
                    textBoxView.rotate(rotationDetector.getAngle());
                    break;
                case MOD_PIP:
                    trackFrame.rotate(rotationDetector.getAngle());
                    break;
                case MOD_MASK:
                    maskView.rotate(rotationDetector.getAngle());
                    break;
            }
            getEditManager().updateCurrentFrame();
            invalidate();
            return true;
        }
    }


    /**
     * Fetched once from the action listener and cached; a later change to the listener's edit
     * manager is not picked up.
     */
    private SXEditManager getEditManager() {
        if (editManager == null) {
            editManager = ActionManager.getInstance().getListener().getEditManager();
        }
        return editManager;
    }
}
