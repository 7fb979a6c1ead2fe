/*
 * Draws and edits the text, sticker and template clips of a timeline, one row per track group.
 * addTrackGroup rebuilds trackBeanList from SXTrack groups through addTextTrackSource, which turns
 * each track's display time and duration into a pixel span offset by half the screen width. onDraw
 * paints each clip as a bar with its label, and for the selected clip adds handle bitmaps and
 * border strips that follow eventX while a handle is dragged. onTouchEvent records the press,
 * limits handle drags through canBeMove, and on release writes the new duration and frame indices
 * back and hands the trimmed clip to TrackActionManager. mDurationMap keeps each clip's end time
 * so the largest one and its pixel width can be reported to TrackUtil and the parent view.
 */
package com.quaveren.jijian.edit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXStickerTrack;
import com.quaveren.sxedit.SXTemplateTrack;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TextOrStickerTrackInstance implements TrackGroupView.TrackView {
    /**
     * 被选中的轨道数据
     */
    private TrackBean mSelectedTrack = null;
    /**
     * Position of mSelectedTrack in trackBeanList; canBeMove reads the neighbours at index-1 and
     * index+1, and removeTrack and addTrackGroup shift it so it still points at the same clip.
     */
    private int mSelectedTrackIndex = 0;

    /**
     * Largest value in mDurationMap, i.e. the latest clip end measured from the timeline origin,
     * in the units of TrackUtil.getDurationByLength.
     */
    public double mSelfMaxDuration;
    /**
     * Width returned by getMaxDurationWidth; onDraw paints nothing while it is zero or less.
     * updateSelfMaxDuration only ever grows it, while removeTrack and updateMaxDuration may set it
     * lower.
     */
    public int mMaxDurationWidth;
    private List<TrackBean> trackBeanList;// 所有的文字/贴纸轨道数据
    private Paint pText = null;

    /**
     * 片段高度
     */
    private int trackHeight;
    private int mTrackColor;
    /**
     * One dp in pixels; its multiples give the bar insets, corner radius, label offsets and border
     * strip height.
     */
    private float pxSize;
    private float mDefaultTextSize;

    Context context;
    Bitmap mDefaultBitmap;
    Bitmap mLeftSeekBitmap;
    Bitmap mRightSeekBitmap;

    /**
     * Position of the last ACTION_DOWN; setSelectTrack hit-tests against it, so a click check is
     * only meaningful after a down has been seen.
     */
    private float clickX, clickY;//用户点击的坐标
    /**
     * While a handle is dragged, eventX is the handle's edge position (finger x plus difX); onDraw
     * draws the preview from it and ACTION_UP commits it.
     */
    public float eventX, eventY;//移动的时候坐标

    /**
     * True from a down on a handle until the following up or cancel; ACTION_MOVE does nothing
     * while it is false.
     */
    public boolean isSelectMoving;
    /**
     * Clip id to end time; putting an existing id overwrites its entry, so each clip counts once
     * in the maximum.
     */
    HashMap<String, Double> mDurationMap = new HashMap();
    private TrackGroupView parentView;

    public TextOrStickerTrackInstance(TrackGroupView parent) {
        init(parent);
    }

    @Override
    public void init(TrackGroupView parent) {
        // The placeholder and both handle bitmaps are scaled so their height equals trackHeight,
        // e.g. a 40px tall icon with a 120px track is scaled by 3.
        parentView = parent;
        context = parentView.getContext();
        pxSize = ScreenUtil.INSTANCE.dp2px(1);
        mDefaultTextSize = ScreenUtil.INSTANCE.dp2px(13);

        trackHeight = TrackConfig.TRACK_HEIGHT;
        trackBeanList = new ArrayList();
        mDefaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_pic);
        mDefaultBitmap = Utils.scaleBitmap(mDefaultBitmap, trackHeight * 1.0f / mDefaultBitmap.getHeight());
        mLeftSeekBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tiaojiekuang_zuo);
        mLeftSeekBitmap = Utils.scaleBitmap(mLeftSeekBitmap, trackHeight * 1.0f / mLeftSeekBitmap.getHeight());
        mRightSeekBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tiaojiekuang_you);
        mRightSeekBitmap = Utils.scaleBitmap(mRightSeekBitmap, trackHeight * 1.0f / mRightSeekBitmap.getHeight());

        pText = new Paint();
        pText.setColor(context.getResources().getColor(R.color.text_white));
        pText.setTextSize(mDefaultTextSize);

        mTrackColor = context.getResources().getColor(R.color.colorAccent);
    }

    public void setTrackColor(int color) {
        mTrackColor = color;
        parentView.invalidate();
    }

    public void setTextColor(int color) {
        pText.setColor(color);
        parentView.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // No clip has reported a positive width yet (empty list or fresh rebuild), so there is
        // nothing to draw.
        if (mMaxDurationWidth <= 0) {
            return;
        }

        Paint defPainter = new Paint();
        defPainter.setColor(mTrackColor);

        for (int i = 0; i < trackBeanList.size(); i++) {
            //绘制文字/贴纸轨道
            TrackBean model = trackBeanList.get(i);
            // The bar is inset by 2dp top and bottom, leaving room for the white border strips
            // drawn around the selected clip.
            RectF rect = new RectF(model.mStartX, model.mStartY + pxSize * 2, model.mEndX, model.mStartY + trackHeight - pxSize * 2);
            canvas.drawRoundRect(rect, pxSize * 2, pxSize * 2, defPainter);

            // Clipping to the bar keeps a long label from spilling past the clip's end;
            // save/restore drops the clip again before the next bar and the selection overlay.
            canvas.save();
            canvas.clipRect(rect);
            // Label starts 8dp in from the clip's left edge, with its baseline 12dp plus half the
            // text size below the row top.
            canvas.drawText(model.text, model.mStartX + pxSize * 8, model.mStartY + pxSize * 12 + mDefaultTextSize / 2f, pText);
            canvas.restore();
        }

        if (mSelectedTrack != null) {
            Paint seekPainter = new Paint();
            seekPainter.setColor(context.getResources().getColor(R.color.bg_track_blake));
            Matrix mLeftMatrix = new Matrix();
            Matrix mRightMatrix = new Matrix();
            // touchPoint 0 is the idle selection with handles at both edges; 1 draws the left
            // handle at eventX while dragging; 2 draws the right handle at eventX.
            switch (mSelectedTrack.touchPoint) {
                case 0:
                    mLeftMatrix.postTranslate(mSelectedTrack.mStartX - mLeftSeekBitmap.getWidth(), mSelectedTrack.mStartY);
                    canvas.drawBitmap(mLeftSeekBitmap, mLeftMatrix, seekPainter);

                    RectF topRect = new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY, mSelectedTrack.mEndX, mSelectedTrack.mStartY + pxSize * 2);
                    RectF bottomRect = new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY + trackHeight - pxSize * 2, mSelectedTrack.mEndX, mSelectedTrack.mStartY + trackHeight);
                    seekPainter.setColor(context.getResources().getColor(R.color.white));
                    canvas.drawRect(topRect, seekPainter);
                    canvas.drawRect(bottomRect, seekPainter);

                    mRightMatrix.postTranslate(mSelectedTrack.mEndX, mSelectedTrack.mStartY);
                    canvas.drawBitmap(mRightSeekBitmap, mRightMatrix, seekPainter);
                    break;

                case 1:
                    // Covers the span between the clip's committed start and the dragged left
                    // handle in the bg_track_blake color, marking the part being trimmed away.
                    canvas.drawRect(new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY, eventX, mSelectedTrack.mStartY + trackHeight), seekPainter);


                    // The handle bitmap is placed with its right edge on eventX, so it sits just
                    // outside the new clip start.
                    mLeftMatrix.postTranslate(eventX - mLeftSeekBitmap.getWidth(), mSelectedTrack.mStartY);
                    canvas.drawBitmap(mLeftSeekBitmap, mLeftMatrix, seekPainter);
                    // During a left drag the border strips run from the dragged edge to the
                    // unchanged clip end.
                    topRect = new RectF(eventX, mSelectedTrack.mStartY, mSelectedTrack.mEndX, mSelectedTrack.mStartY + pxSize * 2);
                    bottomRect = new RectF(eventX, mSelectedTrack.mStartY + trackHeight - pxSize * 2, mSelectedTrack.mEndX, mSelectedTrack.mStartY + trackHeight);
                    seekPainter.setColor(context.getResources().getColor(R.color.white));
                    canvas.drawRect(topRect, seekPainter);
                    canvas.drawRect(bottomRect, seekPainter);

                    mRightMatrix.postTranslate(mSelectedTrack.mEndX, mSelectedTrack.mStartY);
                    canvas.drawBitmap(mRightSeekBitmap, mRightMatrix, seekPainter);
                    break;

                case 2:
                    //遮罩
                    canvas.drawRect(new RectF(eventX, mSelectedTrack.mStartY, mSelectedTrack.mEndX, mSelectedTrack.mStartY + trackHeight), seekPainter);

                    //左侧边框
                    mLeftMatrix.postTranslate(mSelectedTrack.mStartX - mLeftSeekBitmap.getWidth(), mSelectedTrack.mStartY);
                    canvas.drawBitmap(mLeftSeekBitmap, mLeftMatrix, seekPainter);

                    //横向边框
                    topRect = new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY, eventX, mSelectedTrack.mStartY + pxSize * 2);
                    bottomRect = new RectF(mSelectedTrack.mStartX, mSelectedTrack.mStartY + trackHeight - pxSize * 2, eventX, mSelectedTrack.mStartY + trackHeight);
                    seekPainter.setColor(context.getResources().getColor(R.color.white));
                    canvas.drawRect(topRect, seekPainter);
                    canvas.drawRect(bottomRect, seekPainter);

                    //选择时右边边框
                    mRightMatrix.postTranslate(eventX, mSelectedTrack.mStartY);
                    canvas.drawBitmap(mRightSeekBitmap, mRightMatrix, seekPainter);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event not consumed by the early returns below ends in parentView.getOnTouchEvent,
        // which receives the same event after this view's own handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickX = event.getX();
                clickY = event.getY();
                if (mSelectedTrack != null) {
                    // difX is the gap between the finger and the clip edge, so eventX starts
                    // exactly on the edge and the handle does not jump, e.g. clip start 500 and
                    // finger at 480 give difX 20 and eventX 500.
                    if (mSelectedTrack.mLeftRect.contains(event.getX(), event.getY())) {
                        mSelectedTrack.difX = mSelectedTrack.mLeftRect.right - event.getX();
                        TrackActionManager.getInstance().onMovingDown();
                        // Vertical scrolling is turned off so a slightly diagonal handle drag is
                        // not taken as a scroll.
                        parentView.setCanVerticalScroll(false);
                        eventX = (event.getX() + mSelectedTrack.difX);
                        eventY = event.getY();
                        mSelectedTrack.touchPoint = 1;
                        isSelectMoving = true;
                        // Returning early also skips parentView.getOnTouchEvent for this down.
                        return true;//若点击的地方包括左，提前返回，在up中不会执行点击事件
                    } else if (mSelectedTrack.mRightRect.contains(event.getX(), event.getY())) {
                        mSelectedTrack.difX = mSelectedTrack.mRightRect.left - event.getX();
                        TrackActionManager.getInstance().onMovingDown();
                        parentView.setCanVerticalScroll(false);
                        eventX = (event.getX() + mSelectedTrack.difX);
                        eventY = event.getY();
                        mSelectedTrack.touchPoint = 2;
                        isSelectMoving = true;
                        return true;//若点击的地方包括右，提前返回，在up中不会执行点击事件
                    }
                    // A down anywhere other than a handle resets the selected clip to its idle
                    // drawing.
                    mSelectedTrack.touchPoint = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSelectMoving) {
                    // The candidate edge is finger x plus difX; when canBeMove rejects it, eventX
                    // keeps the last accepted value, so the handle stops at the limit instead of
                    // following the finger.
                    if (canBeMove(mSelectedTrackIndex, (int) (event.getX() + mSelectedTrack.difX), mSelectedTrack.touchPoint)) {
                        eventX = (event.getX() + mSelectedTrack.difX);
                        eventY = event.getY();
                        if (mSelectedTrack.touchPoint == 1) {
                            // Live duration while dragging: for the left handle it is the span
                            // from eventX to the fixed end, for the right handle the span from the
                            // fixed start to eventX.
                            trackBeanList.get(mSelectedTrackIndex).duration = TrackUtil.getInstance().getDurationByLength((mSelectedTrack.mEndX - eventX));
                        } else if (mSelectedTrack.touchPoint == 2) {
                            trackBeanList.get(mSelectedTrackIndex).duration = TrackUtil.getInstance().getDurationByLength((eventX - mSelectedTrack.mStartX));
                            // The right edge is the clip's end, so its end time (eventX minus the
                            // half-screen origin) is reported at once, letting the view grow while
                            // dragging; no callback is requested yet.
                            updateSelfMaxDuration(mSelectedTrack.id, TrackUtil.getInstance().getDurationByLength((eventX - TrackConfig.SCREEN_WIDTH_HALF)));
                        }
                    }
                    parentView.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Called for every up, whether or not a handle was dragged.
                TrackActionManager.getInstance().onMovingUp();
                if (isSelectMoving) {
                    // Saved because touchPoint is reset to 0 below, and cutTrackOrEffect needs to
                    // know which edge was trimmed.
                    int oldTouchPoint = mSelectedTrack.touchPoint;
                    switch (mSelectedTrack.touchPoint) {
                        case 1:
                            double duration = TrackUtil.getInstance().getDurationByLength((mSelectedTrack.mEndX - eventX));
                            trackBeanList.get(mSelectedTrackIndex).duration = duration;
                            // A left trim keeps the end fixed, so the start index is end minus new
                            // duration, e.g. end 10 and duration 6 give start 4; mStartX is
                            // truncated to an int.
                            trackBeanList.get(mSelectedTrackIndex).mStartFrameIndex = trackBeanList.get(mSelectedTrackIndex).mEndFrameIndex - duration;
                            trackBeanList.get(mSelectedTrackIndex).mStartX = (int) eventX;
                            trackBeanList.get(mSelectedTrackIndex).mLeftRect = new RectF();
                            // Both handle hit areas are rebuilt from the new edges so the next
                            // ACTION_DOWN tests against the trimmed clip.
                            trackBeanList.get(mSelectedTrackIndex).mLeftRect = new RectF(trackBeanList.get(mSelectedTrackIndex).mStartX - mLeftSeekBitmap.getWidth(),
                                    trackBeanList.get(mSelectedTrackIndex).mStartY,
                                    trackBeanList.get(mSelectedTrackIndex).mStartX,
                                    trackBeanList.get(mSelectedTrackIndex).mStartY+ trackHeight);

                            trackBeanList.get(mSelectedTrackIndex).mRightRect = new RectF(trackBeanList.get(mSelectedTrackIndex).mEndX,
                                    trackBeanList.get(mSelectedTrackIndex).mStartY,
                                    trackBeanList.get(mSelectedTrackIndex).mEndX + mLeftSeekBitmap.getWidth(),
                                    trackBeanList.get(mSelectedTrackIndex).mStartY+ trackHeight);
                            break;
                        case 2:
                            duration = TrackUtil.getInstance().getDurationByLength((eventX - mSelectedTrack.mStartX));
                            trackBeanList.get(mSelectedTrackIndex).duration = duration;
                            // A right trim keeps the start fixed, so the end index is start plus
                            // new duration and mEndX takes the dragged position.
                            trackBeanList.get(mSelectedTrackIndex).mEndFrameIndex = trackBeanList.get(mSelectedTrackIndex).mStartFrameIndex + duration;
                            trackBeanList.get(mSelectedTrackIndex).mEndX = (int) eventX;

                            trackBeanList.get(mSelectedTrackIndex).mLeftRect = new RectF(trackBeanList.get(mSelectedTrackIndex).mStartX - mLeftSeekBitmap.getWidth(),
                                    trackBeanList.get(mSelectedTrackIndex).mStartY,
                                    trackBeanList.get(mSelectedTrackIndex).mStartX,
                                    trackBeanList.get(mSelectedTrackIndex).mStartY+ trackHeight);

                            trackBeanList.get(mSelectedTrackIndex).mRightRect = new RectF(trackBeanList.get(mSelectedTrackIndex).mEndX,
                                    trackBeanList.get(mSelectedTrackIndex).mStartY,
                                    trackBeanList.get(mSelectedTrackIndex).mEndX + mLeftSeekBitmap.getWidth(),
                                    trackBeanList.get(mSelectedTrackIndex).mStartY+ trackHeight);
                            break;
                    }
                    mSelectedTrack = trackBeanList.get(mSelectedTrackIndex);
                    TrackActionManager.getInstance().cutTrackOrEffect(mSelectedTrack, oldTouchPoint);
                    mSelectedTrack.touchPoint = 0;
                    // The committed end time is reported with a callback, so listeners hear of the
                    // change only once the finger lifts.
                    updateSelfMaxDuration(mSelectedTrack.id, TrackUtil.getInstance().getDurationByLength((mSelectedTrack.mEndX - TrackConfig.SCREEN_WIDTH_HALF)), true);
                }
                isSelectMoving = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                TrackActionManager.getInstance().onMovingUp();
                if (isSelectMoving) {
                    // A cancel drops the drag without rewriting the clip's edges or handle rects,
                    // so onDraw returns to the committed bar.
                    mSelectedTrack.touchPoint = 0;
                }
                isSelectMoving = false;
                parentView.invalidate();
                break;
        }
        return parentView.getOnTouchEvent(event);
    }

    private void updateSelfMaxDuration(String id, double duration) {
        updateSelfMaxDuration(id, duration, false);
    }

    /**
     * Negative end times are ignored. Otherwise the id's end time is stored and the maximum over
     * all clips recomputed, e.g. {a:4, b:7} gives 7, and the width is raised to fit it but never
     * lowered here.
     */
    private void updateSelfMaxDuration(String id, double duration, boolean needCallback) {
        if (duration < 0) {
            return;
        }
        mDurationMap.put(id, duration);
        mSelfMaxDuration = Collections.max(mDurationMap.values());
        int width = TrackUtil.getInstance().getDurationWidth(mSelfMaxDuration);
        if (mMaxDurationWidth < width) {
            mMaxDurationWidth = width;
        }
        TrackUtil.getInstance().updateMaxTrackDuration(3, mSelfMaxDuration, needCallback);
        parentView.requestLayout();
        parentView.invalidate();
    }

    @Override
    public void updateMaxDuration(double duration, boolean needCallback) {
        if (mSelfMaxDuration == duration) {
            return;
        }
        if (duration > 0) {
            if (needCallback) {
                mMaxDurationWidth = TrackUtil.getInstance().getDurationWidth(duration);
                parentView.requestLayout();
                parentView.invalidate();
            }
        }
    }

    @Override
    public boolean isClicked() {
        // Hit-tests the position of the last ACTION_DOWN against every clip.
        return setSelectTrack();
    }

    @Override
    public void cancelSelectTrackByClick() {
        if (mSelectedTrack != null) {//执行cancel操作
            // The manager is told before the selection is cleared, since afterwards the selected
            // track is no longer known.
            TrackActionManager.getInstance().onTrackUnSelect(mSelectedTrack.track);
        }
        cancelSelectTrack();
    }

    @Override
    public void removeTrack(SXTrack track) {
        if (track == null) {
            return;
        }
        for (int i = 0; i < trackBeanList.size(); i++) {
            TrackBean model = trackBeanList.get(i);
            if (model.id.equals(track.getTrackId())) {
                trackBeanList.remove(i);
                if (model == mSelectedTrack) {
                    mSelectedTrack = null;
                } else if (mSelectedTrack != null && i < mSelectedTrackIndex) {
                    mSelectedTrackIndex--;
                }
                mDurationMap.remove(model.id);
                // The maximum is recomputed from the remaining clips, falling back to 0 when none
                // are left, and the width follows it down or up.
                mSelfMaxDuration = mDurationMap.isEmpty() ? 0 : Collections.max(mDurationMap.values());
                mMaxDurationWidth = TrackUtil.getInstance().getDurationWidth(mSelfMaxDuration);
                TrackUtil.getInstance().updateMaxTrackDuration(3, mSelfMaxDuration, true);
                break;
            }
        }
        // Layout and redraw are requested even when no clip matched.
        parentView.requestLayout();
        parentView.invalidate();
    }

    @Override
    public void addTrackGroup(List<SXTrackGroup> trackGroups, int openScene) {
        // Only openScene values 1, 2 and 4 rebuild the list; any other value leaves the current
        // clips untouched.
        if (openScene != 2 && openScene != 1 && openScene != 4) {
            return;
        }
        trackBeanList.clear();
        mDurationMap.clear();
        mMaxDurationWidth = 0;
        mSelfMaxDuration = 0;
        // The group's index becomes the row level, so clips are appended row by row in group
        // order; canBeMove and getHeight rely on this ordering.
        for (int i = 0; i < trackGroups.size(); i++) {
            SXTrackGroup group = trackGroups.get(i);
            for (SXTrack track : group.getTracks()) {
                addTextTrackSource(track, i);
            }
        }
        // The selection moves to the rebuilt clip of the same track. A track that is gone keeps
        // its old clip, so the caller's cancelSelectTrackByClick still reports the unselect.
        for (int i = 0; mSelectedTrack != null && i < trackBeanList.size(); i++) {
            if (trackBeanList.get(i).id.equals(mSelectedTrack.id)) {
                mSelectedTrack = trackBeanList.get(i);
                mSelectedTrackIndex = i;
                break;
            }
        }
        // Each clip was reported without a callback while being added; one report with a callback
        // follows once the whole list is rebuilt.
        TrackUtil.getInstance().updateMaxTrackDuration(3, mSelfMaxDuration, true);
        parentView.requestLayout();
        parentView.invalidate();
    }

    /**
     * 取消轨道选中
     */
    private void cancelSelectTrack() {
        mSelectedTrack = null;
        parentView.invalidate();
    }

    /**
     * 选中点击位置所在的轨道
     */
    public boolean setSelectTrack() {
        // Returns true whenever the last down fell strictly inside a clip bar (edges excluded),
        // false otherwise. needCancel tells the manager whether another clip was selected before;
        // tapping the clip already selected makes no manager call.
        boolean needCancel = false;
        for (int i = 0; i < trackBeanList.size(); i++) {
            TrackBean trackModel = trackBeanList.get(i);
            if (trackModel.mStartX < clickX &&
                    trackModel.mEndX > clickX &&
                    trackModel.mStartY < clickY &&
                    trackModel.mStartY + trackHeight > clickY) {//判断是否点到该轨道上
                if (mSelectedTrack != null) {
                    needCancel = true;
                }
                if (mSelectedTrack == null || !mSelectedTrack.id.equals(trackModel.id)) {
                    mSelectedTrack = trackModel;
                    mSelectedTrackIndex = i;
                    trackModel.isSelected = true;
                    trackBeanList.get(i).isSelected = true;
                    TrackActionManager.getInstance().onTrackSelect(mSelectedTrack.track, needCancel);
                }
                needCancel = true;
                break;
            }
        }
        parentView.invalidate();
        return needCancel;
    }

    @Override
    public int getMaxDurationWidth() {
        return mMaxDurationWidth;
    }

    public void addTextTrackSource(SXTrack track, int level) {
        // Text tracks take their content as label with mediaType 2, stickers get a fixed label and
        // mediaType 4, template tracks a fixed label only.
        TrackBean model = new TrackBean();
        model.track = track;
        model.id = track.getTrackId();
        model.origDuration = track.getDuration();
        model.duration = model.origDuration;
        model.durationWidth = TrackUtil.getInstance().getDurationWidth(model.duration);
        if (track instanceof SXTextTrack) {
            model.text = ((SXTextTrack) track).getContent();
            model.mediaType = 2;
        } else if (track instanceof SXStickerTrack) {
            model.mediaType = 4;
            model.text = "贴纸";
        } else if (track instanceof SXTemplateTrack) {
            model.text = "模板轨道";
        }

        // Frame indices run from 0 to the original duration, so they are relative to the clip, not
        // to the timeline.
        model.mStartFrameIndex = 0;
        model.mEndFrameIndex = model.origDuration;

        // The timeline origin is half the screen width, e.g. origin 540, display-time width 200
        // and duration width 300 give a span of 740 to 1040.
        model.mStartX = TrackConfig.SCREEN_WIDTH_HALF + TrackUtil.getInstance().getDurationWidth(track.getDisplayTime());
        model.touchPoint = 0;
        model.mEndX = model.mStartX + model.durationWidth;

        model.mLevel = level;
        // Each row sits one TRACK_HEIGHT below the previous level, so level 2 starts at twice
        // TRACK_HEIGHT.
        model.mStartY = TrackConfig.TRACK_HEIGHT * model.mLevel;
        // Both handle hit areas are as wide as the left handle bitmap: one ends at mStartX, the
        // other starts at mEndX.
        model.mLeftRect = new RectF(model.mStartX - mLeftSeekBitmap.getWidth(),
                model.mStartY,
                model.mStartX,
                model.mStartY + trackHeight);

        model.mRightRect = new RectF(model.mEndX,
                model.mStartY,
                model.mEndX + mLeftSeekBitmap.getWidth(),
                model.mStartY+ trackHeight);

        trackBeanList.add(model);
        // Registers the clip's end time, display time plus duration, without a callback;
        // addTrackGroup reports once with a callback afterwards.
        updateSelfMaxDuration(model.id, TrackUtil.getInstance().getDurationByLength((model.mEndX - TrackConfig.SCREEN_WIDTH_HALF)));
        parentView.requestLayout();
        parentView.invalidate();
    }

    /**
     * First keeps a handle from reaching the opposite edge, then keeps it from crossing the
     * neighbouring clip on the same row. Neighbours are found by list position, which holds only
     * while clips are ordered by level.
     */
    private boolean canBeMove(int index, int offsetX, int touchPoint) {
        if (isOutSize(touchPoint, mSelectedTrack, offsetX)) {
            return false;
        }
        switch (touchPoint) {
            case 1:
                // With no earlier clip on this row the left edge only has to stay right of the
                // origin; otherwise right of the previous clip's end, e.g. previous end 900
                // rejects 880 and accepts 910.
                if (index == 0 || trackBeanList.get(index - 1).mLevel < trackBeanList.get(index).mLevel) {
                    //前边没有同层的片段，只限制不超过起点
                    if (offsetX > TrackConfig.SCREEN_WIDTH_HALF) {
                        return true;
                    }
                } else if (offsetX > trackBeanList.get(index - 1).mEndX) {
                    //不能越过前边片段的结尾
                    return true;
                }
                return false;
            case 2:
                // With no later clip on this row the right edge has no upper limit; otherwise it
                // must stay left of the next clip's start.
                if (index + 1 == trackBeanList.size() || trackBeanList.get(index).mLevel < trackBeanList.get(index + 1).mLevel) {
                    //后边没有同层的片段
                    return true;
                } else if (offsetX < trackBeanList.get(index + 1).mStartX) {
                    //不能越过后边片段的开头
                    return true;
                }
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Equality counts as out, so a clip keeps at least one pixel, e.g. with mEndX 1040 a left
     * handle at 1040 is rejected; any other touchPoint is never out.
     */
    private boolean isOutSize(int touchPoint, TrackBean model, int offsetX) {
        switch (touchPoint) {
            case 1:
                if (offsetX >= model.mEndX) {
                    return true;
                }
                return false;
            case 2:
                if (offsetX <= model.mStartX) {
                    return true;
                }
                return false;
        }
        return false;
    }

    @Override
    public void onTrackSelect(SXTrack track, boolean needCancel) {
        for (int i = 0; i < trackBeanList.size(); i++) {
            TrackBean trackModel = trackBeanList.get(i);
            if (trackModel.id.equals(track.getTrackId())) {
                mSelectedTrack = trackModel;
                mSelectedTrackIndex = i;
                trackModel.isSelected = true;
                trackBeanList.get(i).isSelected = true;
                parentView.requestLayout();
                parentView.invalidate();
                break;
            }

        }
    }

    private void setTrackText(String id, String text) {
        // An empty id or null text is ignored, but empty text is accepted. Every clip with the id
        // gets it, and postInvalidate allows the call from a non-UI thread.
        if (TextUtils.isEmpty(id) || text == null) {
            return;
        }

        for (int i = 0; i < trackBeanList.size(); i++) {
            TrackBean trackModel = trackBeanList.get(i);
            if (id.equals(trackModel.id)) {
                trackModel.text = text;
                parentView.postInvalidate();
            }

        }
    }

    @Override
    public void onTrackUnSelect(SXTrack track) {
        // Clears the current selection if the track is any clip in this view, not only the
        // selected one.
        for (int i = 0; i < trackBeanList.size(); i++) {
            TrackBean trackModel = trackBeanList.get(i);
            if (trackModel.id.equals(track.getTrackId())) {
                cancelSelectTrack();
                break;
            }
        }
    }

    @Override
    public void onTrackTextChanged(String id, String text) {
        setTrackText(id, text);
    }

    @Override
    public int getHeight() {
        int temp = 0;
        if (trackBeanList.size() > 0) {
            temp = trackBeanList.get(trackBeanList.size() - 1).mStartY + trackHeight;
        }
        return temp;
    }

    /**
     * Effects, main tracks, scaling, playback progress and duration updates are not handled by
     * this view; these callbacks do nothing here.
     */
    @Override
    public void addEffect(SXEffect effect) {

    }

    @Override
    public void addEffectList(List<SXEffect> effect, int openStatus) {

    }

    @Override
    public boolean canBeAddEffect(SXEffect effect) {
        // Always false, so no effect is ever placed on a text or sticker row.
        return false;
    }

    @Override
    public void addMainTrack(List<SXMediaTrack> track) {

    }

    @Override
    public void updateScaleSize(float size) {

    }

    @Override
    public void addTrack(SXTrack track) {

    }

    @Override
    public void removeMainTrack(SXMediaTrack track) {

    }

    @Override
    public void updateTrack(SXTrack track) {

    }

    @Override
    public void updateMainTrack(SXMediaTrack track) {

    }

    @Override
    public void updateEffect(SXEffect effect) {

    }

    @Override
    public void onEffectSelect(SXEffect effect, boolean needCancel) {

    }

    @Override
    public void onEffectUnSelect(SXEffect effect) {

    }

    @Override
    public void cancelSelectEffectByClick() {

    }

    @Override
    public void removeEffect(SXEffect effect) {

    }

    @Override
    public void onTouchScroll() {

    }

    @Override
    public void onProgressChanged(double time) {

    }

    @Override
    public void hideDetailFragment() {

    }

    @Override
    public void updateTrackDuration(SXTrack track) {

    }

    @Override
    public void updateEffectDuration(SXEffect effect) {

    }

    @Override
    public void onClickTransition(SXTrack sxTrack) {

    }

    @Override
    public void updateMainTrackDuration(SXMediaTrack track) {

    }

    @Override
    public void onMovingDown() {

    }

    @Override
    public void onMovingUp() {

    }
}
