/*
 * Holds the clip beans of one row set, places them by seconds via TrackUtil, and draws them with a
 * white frame and edge handles on the single selected clip. Subclasses fill trackBeanList through
 * layoutBean and then call updateMaxWidth. They supply the colour, the selection report and any
 * drawing inside a clip. A drag starts on ACTION_DOWN over a handle of the selected clip, is
 * limited by canBeMove during ACTION_MOVE, and is turned back into seconds and sent to
 * cutTrackOrEffect on ACTION_UP. isClicked relies on the down position stored by onTouchEvent, so
 * it only makes sense after a down event. Events it does not consume go to the parent view.
 */
package com.quaveren.jijian.edit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the music and effect rows of TrackGroupView: clips laid out from a start time and
 * a duration on the row of their level, selection by tap, and trimming by the edge handles (the
 * trim is applied through TrackActionManager.cutTrackOrEffect, like the other track views).
 */
abstract class RowTrackInstance implements TrackGroupView.TrackView, EmptyTrackViewListener {
    protected TrackGroupView parentView;
    protected Context context;
    protected final List<TrackBean> trackBeanList = new ArrayList<>();
    /**
     * At most one clip is selected. Its mLeftRect and mRightRect are the only handle areas tested
     * on touch.
     */
    protected TrackBean mSelectedTrack;
    protected int trackHeight;
    protected float pxSize;
    protected Bitmap mLeftSeekBitmap;
    protected Bitmap mRightSeekBitmap;
    protected Paint trackPaint = new Paint();
    protected Paint textPaint = new Paint();
    /**
     * The timeline length in px from time zero. updateMaxWidth only ever raises it, while a
     * broadcast updateMaxDuration sets it outright.
     */
    protected int mMaxDurationWidth;

    /**
     * The position of the last ACTION_DOWN, read later by isClicked.
     */
    private float clickX, clickY;
    /**
     * The x of the edge being dragged, with the finger offset difX already added.
     */
    private float eventX;
    /**
     * True from a down on a handle until up or cancel. While true, onDraw draws the dragged edge
     * at eventX and vertical scrolling is blocked.
     */
    private boolean isSelectMoving;

    RowTrackInstance(TrackGroupView parent) {
        init(parent);
    }

    @Override
    public void init(TrackGroupView parent) {
        parentView = parent;
        context = parent.getContext();
        // One dp in px; every inset, frame strip and minimum width below is a multiple of it.
        pxSize = ScreenUtil.INSTANCE.dp2px(1);
        trackHeight = TrackConfig.TRACK_HEIGHT;
        Bitmap left = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tiaojiekuang_zuo);
        // Each handle is scaled so its height equals trackHeight, and its width then sets the
        // width of its hit rect.
        mLeftSeekBitmap = Utils.scaleBitmap(left, trackHeight * 1.0f / left.getHeight());
        Bitmap right = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tiaojiekuang_you);
        mRightSeekBitmap = Utils.scaleBitmap(right, trackHeight * 1.0f / right.getHeight());
        textPaint.setColor(context.getResources().getColor(R.color.text_white));
        textPaint.setTextSize(ScreenUtil.INSTANCE.dp2px(11));
        textPaint.setAntiAlias(true);
    }

    /**
     * Colour of the clips of this row set.
     */
    protected abstract int getTrackColor();

    /**
     * Called when a tap hits a clip that was not selected; wasSelected tells whether another clip
     * was selected before.
     */
    protected abstract void notifySelect(TrackBean bean, boolean wasSelected);

    /**
     * Extra drawing inside a clip's body, e.g. the audio wave.
     */
    protected void drawContent(Canvas canvas, TrackBean bean, RectF rect) {
    }

    /**
     * Places a clip from its start time and duration (seconds) on its level's row.
     */
    protected void layoutBean(TrackBean bean, double startTime, double duration) {
        // mStartFrameIndex and mEndFrameIndex hold seconds here, and updateScaleSize lays clips
        // out again from them.
        bean.duration = duration;
        bean.mStartFrameIndex = startTime;
        bean.mEndFrameIndex = startTime + duration;
        bean.durationWidth = TrackUtil.getInstance().getDurationWidth(duration);
        // Time zero lies SCREEN_WIDTH_HALF px in from the left. For example, with
        // SCREEN_WIDTH_HALF 540 and getDurationWidth(2) = 200, a clip starting at 2 s has mStartX
        // 740.
        bean.mStartX = TrackConfig.SCREEN_WIDTH_HALF + TrackUtil.getInstance().getDurationWidth(startTime);
        bean.mEndX = bean.mStartX + bean.durationWidth;
        bean.mStartY = TrackConfig.TRACK_HEIGHT * bean.mLevel;
        updateRects(bean);
    }

    private void updateRects(TrackBean bean) {
        // The handle rects sit just outside the clip: the left one ends at mStartX and the right
        // one starts at mEndX.
        bean.mLeftRect = new RectF(bean.mStartX - mLeftSeekBitmap.getWidth(), bean.mStartY, bean.mStartX, bean.mStartY + trackHeight);
        bean.mRightRect = new RectF(bean.mEndX, bean.mStartY, bean.mEndX + mRightSeekBitmap.getWidth(), bean.mStartY + trackHeight);
    }

    protected void updateMaxWidth() {
        int width = 0;
        for (TrackBean bean : trackBeanList) {
            // Clip ends are measured from time zero, and the furthest end sets the width.
            width = Math.max(width, bean.mEndX - TrackConfig.SCREEN_WIDTH_HALF);
        }
        mMaxDurationWidth = Math.max(mMaxDurationWidth, width);
        parentView.requestLayout();
        parentView.invalidate();
    }

    protected TrackBean findBean(String id) {
        if (id == null) {
            return null;
        }
        for (TrackBean bean : trackBeanList) {
            if (id.equals(bean.id)) {
                return bean;
            }
        }
        return null;
    }

    protected void cancelSelect() {
        // This also drops a trim in progress; its stored edges were never changed, so the clip
        // snaps back.
        mSelectedTrack = null;
        isSelectMoving = false;
        parentView.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        trackPaint.setColor(getTrackColor());
        for (TrackBean bean : trackBeanList) {
            float left = bean.mStartX;
            float right = bean.mEndX;
            // During a trim, the stored edges stay as they were until ACTION_UP; only the drawing
            // follows the finger.
            if (isSelectMoving && bean == mSelectedTrack) {
                if (bean.touchPoint == 1) {
                    left = eventX;
                } else if (bean.touchPoint == 2) {
                    right = eventX;
                }
            }
            // The body is inset by pxSize*2 at top and bottom, the exact height of the white frame
            // strips drawn for the selection.
            RectF rect = new RectF(left, bean.mStartY + pxSize * 2, right, bean.mStartY + trackHeight - pxSize * 2);
            canvas.drawRoundRect(rect, pxSize * 3, pxSize * 3, trackPaint);
            canvas.save();
            // Clipping keeps the wave and the label inside the body; restore removes the clip
            // before the next bean is drawn.
            canvas.clipRect(rect);
            drawContent(canvas, bean, rect);
            if (bean.text != null) {
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // Subtracting half of ascent+descent centres the text vertically in the body.
                float baseline = rect.centerY() - (fm.ascent + fm.descent) / 2;
                canvas.drawText(bean.text, rect.left + pxSize * 6, baseline, textPaint);
            }
            canvas.restore();
        }
        // The selection frame is drawn after every clip, so neighbouring clips never cover it.
        if (mSelectedTrack != null) {
            TrackBean bean = mSelectedTrack;
            float left = bean.mStartX;
            float right = bean.mEndX;
            if (isSelectMoving) {
                if (bean.touchPoint == 1) {
                    left = eventX;
                } else if (bean.touchPoint == 2) {
                    right = eventX;
                }
            }
            Paint framePaint = new Paint();
            framePaint.setColor(context.getResources().getColor(R.color.white));
            canvas.drawRect(left, bean.mStartY, right, bean.mStartY + pxSize * 2, framePaint);
            canvas.drawRect(left, bean.mStartY + trackHeight - pxSize * 2, right, bean.mStartY + trackHeight, framePaint);
            // The handles are drawn in the same places as the hit rects from updateRects, but they
            // follow the dragged edge.
            canvas.drawBitmap(mLeftSeekBitmap, left - mLeftSeekBitmap.getWidth(), bean.mStartY, framePaint);
            canvas.drawBitmap(mRightSeekBitmap, right, bean.mStartY, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickX = event.getX();
                clickY = event.getY();
                // A trim only starts on a handle of the already selected clip; any other down
                // falls through to the parent.
                if (mSelectedTrack != null) {
                    if (mSelectedTrack.mLeftRect.contains(clickX, clickY)) {
                        // difX keeps the edge from jumping to the finger. For example, with the
                        // rect's right at 740 and the finger at 725, difX is 15 and eventX starts
                        // at 740.
                        mSelectedTrack.difX = mSelectedTrack.mLeftRect.right - clickX;
                        mSelectedTrack.touchPoint = 1;
                    } else if (mSelectedTrack.mRightRect.contains(clickX, clickY)) {
                        mSelectedTrack.difX = mSelectedTrack.mRightRect.left - clickX;
                        mSelectedTrack.touchPoint = 2;
                    } else {
                        mSelectedTrack.touchPoint = 0;
                    }
                    if (mSelectedTrack.touchPoint != 0) {
                        TrackActionManager.getInstance().onMovingDown();
                        // The parent must not scroll vertically while an edge is dragged.
                        parentView.setCanVerticalScroll(false);
                        eventX = clickX + mSelectedTrack.difX;
                        isSelectMoving = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSelectMoving) {
                    float x = event.getX() + mSelectedTrack.difX;
                    // A rejected position keeps the last valid eventX, so the edge stops at its
                    // limit while the finger goes on.
                    if (canBeMove(mSelectedTrack, x)) {
                        eventX = x;
                    }
                    parentView.invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Vertical scroll is given back on every up or cancel, even when no drag happened.
                parentView.setCanVerticalScroll(true);
                if (isSelectMoving) {
                    isSelectMoving = false;
                    TrackActionManager.getInstance().onMovingUp();
                    TrackBean bean = mSelectedTrack;
                    int touchPoint = bean.touchPoint;
                    if (touchPoint == 1) {
                        // The cast to int drops the fractional px of the new edge.
                        bean.mStartX = (int) eventX;
                    } else if (touchPoint == 2) {
                        bean.mEndX = (int) eventX;
                    }
                    // The px values are turned back into seconds, with the start measured from
                    // time zero. For example, mStartX 740 with a half width of 540 gives the
                    // seconds for 200 px.
                    bean.durationWidth = bean.mEndX - bean.mStartX;
                    bean.duration = TrackUtil.getInstance().getDurationByLength(bean.durationWidth);
                    bean.mStartFrameIndex = TrackUtil.getInstance().getDurationByLength(bean.mStartX - TrackConfig.SCREEN_WIDTH_HALF);
                    bean.mEndFrameIndex = bean.mStartFrameIndex + bean.duration;
                    updateRects(bean);
                    // The manager gets the updated bean and the edge that moved, 1 for left and 2
                    // for right, before touchPoint is reset.
                    TrackActionManager.getInstance().cutTrackOrEffect(bean, touchPoint);
                    bean.touchPoint = 0;
                    updateMaxWidth();
                    ActionManager.getInstance().getListener().updateCurrentFrame();
                    return true;
                }
                break;
        }
        // Anything not consumed here, including taps and scrolls, is handled by the parent view.
        return parentView.getOnTouchEvent(event);
    }

    /**
     * An edge stays inside its clip, right of time zero, and clear of the clips beside it on the
     * same row.
     */
    private boolean canBeMove(TrackBean bean, float x) {
        // The left edge must stay at least pxSize*2 before the end and not go before time zero. It
        // also may not pass the end of any clip lying wholly to its left on the same row.
        if (bean.touchPoint == 1) {
            if (x >= bean.mEndX - pxSize * 2 || x < TrackConfig.SCREEN_WIDTH_HALF) {
                return false;
            }
            for (TrackBean other : trackBeanList) {
                if (other != bean && other.mLevel == bean.mLevel && other.mEndX <= bean.mStartX && x < other.mEndX) {
                    return false;
                }
            }
        } else if (bean.touchPoint == 2) {
            // The right edge needs at least pxSize*2 of width. Its only other limit is the start
            // of a clip lying wholly to its right on the same row.
            if (x <= bean.mStartX + pxSize * 2) {
                return false;
            }
            for (TrackBean other : trackBeanList) {
                if (other != bean && other.mLevel == bean.mLevel && other.mStartX >= bean.mEndX && x > other.mStartX) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isClicked() {
        for (TrackBean bean : trackBeanList) {
            // The hit test uses the stored edges with strict bounds, and the first bean in the
            // list that contains the point wins.
            if (bean.mStartX < clickX && bean.mEndX > clickX && bean.mStartY < clickY && bean.mStartY + trackHeight > clickY) {
                // Tapping the clip that is already selected only redraws. A new clip is selected
                // and reported, with wasSelected telling whether another clip was selected before.
                if (mSelectedTrack == null || !mSelectedTrack.id.equals(bean.id)) {
                    boolean wasSelected = mSelectedTrack != null;
                    mSelectedTrack = bean;
                    bean.isSelected = true;
                    notifySelect(bean, wasSelected);
                }
                parentView.invalidate();
                return true;
            }
        }
        // A miss returns false and leaves the selection as it was.
        parentView.invalidate();
        return false;
    }

    @Override
    public int getHeight() {
        // The bottom of the lowest row in use, or 0 when there are no clips.
        int height = 0;
        for (TrackBean bean : trackBeanList) {
            height = Math.max(height, bean.mStartY + trackHeight);
        }
        return height;
    }

    @Override
    public int getMaxDurationWidth() {
        return mMaxDurationWidth;
    }

    @Override
    public boolean canVerticalScroll() {
        return !isSelectMoving;
    }

    /**
     * Follows the timeline length when it is broadcast, like the other track views.
     */
    @Override
    public void updateMaxDuration(double v, boolean isBroadcast) {
        // Only positive broadcast lengths are taken, and a smaller one replaces a larger one.
        if (v > 0 && isBroadcast) {
            mMaxDurationWidth = TrackUtil.getInstance().getDurationWidth(v);
            parentView.requestLayout();
            parentView.invalidate();
        }
    }

    @Override
    public void updateScaleSize(float scale) {
        // The px positions are recomputed from the stored seconds through getDurationWidth; the
        // scale argument itself is not read. mMaxDurationWidth is left as it is.
        for (TrackBean bean : trackBeanList) {
            layoutBean(bean, bean.mStartFrameIndex, bean.duration);
        }
        parentView.invalidate();
    }

    /**
     * The row views ignore these selection, transition and scroll callbacks.
     */
    @Override
    public void hideDetailFragment() {
    }

    @Override
    public void onMovingUp() {
    }

    @Override
    public void onClickTransition(SXTrack currentIndex) {
    }

    @Override
    public void onTrackSelect(SXTrack currentTrack, boolean withEffect) {
    }

    @Override
    public void onTrackUnSelect(SXTrack currentTrack) {
    }

    @Override
    public void onEffectSelect(SXEffect effectData, boolean effectChange) {
    }

    @Override
    public void onEffectUnSelect(SXEffect effectData) {
    }

    @Override
    public void onMovingDown() {
    }

    @Override
    public void onTouchScroll() {
    }
}
