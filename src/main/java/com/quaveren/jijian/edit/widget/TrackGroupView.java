/*
 * Shows one of five row sets under the main track, scrolls it vertically and passes every track
 * event to all five. The constructor builds the instances and puts them in trackViews, which fixes
 * the order of every broadcast. currentTrackView, chosen by turnTrackGroup, is the only one whose
 * height is measured and the only one drawn and touched. A touch goes from onTouchEvent, shifted
 * by offsetY into row space, to the current instance, and comes back through getOnTouchEvent,
 * which undoes the shift, applies vertical scrolling and falls through to View's click handling.
 * offsetY is shared by drawing, touch and clamping, and clampOffset keeps it in range.
 */
package com.quaveren.jijian.edit.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.quaveren.jijian.edit.listener.TrackActionListener;
import com.quaveren.jijian.edit.listener.TrackViewListener;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline area under the main track. It holds one row set per kind (pip, text/sticker, music,
 * effect, filter/adjust); turnTrackGroup picks the one that is drawn and touched. Rows start at
 * y 0 in the instance's own space; when they are taller than the view they scroll vertically.
 * Track events are passed on to every instance, so all of them stay in step.
 */
public class TrackGroupView extends View implements TrackViewListener, TrackActionListener {

    /**
     * Contract for a row set. getHeight is the full height of its rows, which may exceed the view
     * and drives both measuring and the scroll clamp; getMaxDurationWidth is its timeline width,
     * and the widest of all instances sets this view's width.
     */
    public interface TrackView extends TrackViewListener, TrackActionListener {
        void init(TrackGroupView parentView);

        void onDraw(Canvas canvas);

        boolean onTouchEvent(MotionEvent event);

        int getHeight();

        int getMaxDurationWidth();

        /**
         * A drag scrolls the rows only when both this default and the view-wide flag set by
         * setCanVerticalScroll are true.
         */
        default boolean canVerticalScroll() {
            return true;
        }
    }

    private PipTrackInstance pipTrack;
    private TextOrStickerTrackInstance textOrStickerTrackInstance;
    private MusicTrackInstance musicTrack;
    private EffectTrackInstance effectTrackInstance;
    private EffectTrackInstance filterOrAdjustTrackInstance;
    /**
     * All instances in the order they were added; every broadcast method walks this list, so
     * hidden row sets get the same events as the shown one.
     */
    private final List<TrackView> trackViews = new ArrayList<>();
    /**
     * Starts as pipTrack and is never null, since turnTrackGroup only ever assigns one of the five
     * instances.
     */
    private TrackView currentTrackView;

    private boolean canVerticalScroll = true;
    /**
     * How far the rows are scrolled up, in px.
     */
    private int offsetY;
    /**
     * The offset that onTouchEvent added to the event, kept so getOnTouchEvent subtracts exactly
     * the same amount even if offsetY changed between the two calls.
     */
    private int dispatchedOffsetY;
    /**
     * Raw screen Y of the previous event; raw coordinates are untouched by offsetLocation and by
     * the rows' own scroll, so their differences are pure finger movement.
     */
    private float lastRawY;
    /**
     * Raw Y at ACTION_DOWN, used only to test whether the finger has left the touch slop.
     */
    private float downRawY;
    /**
     * Set once a gesture has scrolled; it keeps later moves scrolling and turns the final
     * ACTION_UP into a cancel.
     */
    private boolean verticalScrolled;
    private final int touchSlop;

    public TrackGroupView(Context context) {
        this(context, null);
    }

    public TrackGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Touch slop in px, scaled by the platform for the device density, so the scroll threshold
        // is the same physical distance on every screen.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pipTrack = new PipTrackInstance(this);
        textOrStickerTrackInstance = new TextOrStickerTrackInstance(this);
        musicTrack = new MusicTrackInstance(this);
        // The two EffectTrackInstance objects differ only by this constructor flag; canBeAddEffect
        // asks both of them.
        effectTrackInstance = new EffectTrackInstance(this, false);
        filterOrAdjustTrackInstance = new EffectTrackInstance(this, true);
        trackViews.add(pipTrack);
        trackViews.add(textOrStickerTrackInstance);
        trackViews.add(musicTrack);
        trackViews.add(effectTrackInstance);
        trackViews.add(filterOrAdjustTrackInstance);
        currentTrackView = pipTrack;
    }

    public PipTrackInstance getPipTrack() {
        return pipTrack;
    }

    public TextOrStickerTrackInstance getTextOrStickerTrackInstance() {
        return textOrStickerTrackInstance;
    }

    public MusicTrackInstance getMusicTrack() {
        return musicTrack;
    }

    public EffectTrackInstance getEffectTrackInstance() {
        return effectTrackInstance;
    }

    public EffectTrackInstance getFilterOrAdjustTrackInstance() {
        return filterOrAdjustTrackInstance;
    }

    /**
     * trackType is one of "pip", "textOrSticker", "music", "effect", "filterOrAdjust"; any other
     * value keeps the current rows.
     */
    public void turnTrackGroup(String trackType) {
        // A switch on a String throws NullPointerException for null; an unknown type returns
        // before offsetY is reset, so the scroll position stays where it was.
        switch (trackType) {
            case "pip":
                currentTrackView = pipTrack;
                break;
            case "textOrSticker":
                currentTrackView = textOrStickerTrackInstance;
                break;
            case "music":
                currentTrackView = musicTrack;
                break;
            case "effect":
                currentTrackView = effectTrackInstance;
                break;
            case "filterOrAdjust":
                currentTrackView = filterOrAdjustTrackInstance;
                break;
            default:
                return;
        }
        // Rows of the new set start at the top; requestLayout is needed because AT_MOST and
        // UNSPECIFIED heights come from the current instance's getHeight.
        offsetY = 0;
        requestLayout();
        invalidate();
    }

    public void setCanVerticalScroll(boolean canVerticalScroll) {
        this.canVerticalScroll = canVerticalScroll;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As wide as the longest row set plus half a screen on each side, like the main track.
        int maxWidth = 0;
        // Every instance is measured, not just the shown one, so switching row sets never changes
        // the width.
        for (TrackView view : trackViews) {
            maxWidth = Math.max(maxWidth, view.getMaxDurationWidth());
        }
        // wrap_content fits the rows up to the room given; taller rows scroll vertically.
        int height;
        int size = MeasureSpec.getSize(heightMeasureSpec);
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                height = size;
                break;
            case MeasureSpec.AT_MOST:
                // Example: rows 600 px tall with at most 400 px offered give 400, and the other
                // 200 px are reached by scrolling.
                height = Math.min(currentTrackView.getHeight(), size);
                break;
            default:
                height = currentTrackView.getHeight();
                break;
        }
        setMeasuredDimension(maxWidth + TrackConfig.SCREEN_WIDTH_HALF * 2, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clamping at draw time catches changes in row height or view height since the last
        // scroll, such as rows removed while the view was scrolled down.
        clampOffset();
        canvas.save();
        // Drawing shifted up by offsetY puts a row at row-space y on screen at y minus offsetY,
        // the inverse of the shift applied to touches.
        canvas.translate(0, -offsetY);
        currentTrackView.onDraw(canvas);
        canvas.restore();
    }

    private void clampOffset() {
        // Example: rows 600 px tall in a 400 px view allow offsetY from 0 to 200; rows shorter
        // than the view give max 0, so they cannot scroll.
        int max = Math.max(0, currentTrackView.getHeight() - getHeight());
        offsetY = Math.max(0, Math.min(offsetY, max));
    }

    /**
     * The event is moved into the rows' own space and handed to the current instance, which
     * hands it back through getOnTouchEvent unless it consumed it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Adding offsetY turns a view y into a row-space y: with offsetY 50, a touch at view y 10
        // reaches the instance as 60.
        dispatchedOffsetY = offsetY;
        event.offsetLocation(0, dispatchedOffsetY);
        return currentTrackView.onTouchEvent(event);
    }

    /**
     * Vertical scrolling of the rows, then the view's own click handling (the click listener asks
     * isClicked). A gesture that scrolled the rows is not a click.
     */
    public boolean getOnTouchEvent(MotionEvent event) {
        // Undoes the shift before the scroll logic and super.onTouchEvent, which both expect view
        // coordinates.
        event.offsetLocation(0, -dispatchedOffsetY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawY = event.getRawY();
                lastRawY = downRawY;
                verticalScrolled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (canVerticalScroll && currentTrackView.canVerticalScroll()) {
                    // Scrolling starts only after the finger travels more than touchSlop from the
                    // down point; once it has started, every later move scrolls, even if the
                    // finger comes back within the slop.
                    if (verticalScrolled || Math.abs(event.getRawY() - downRawY) > touchSlop) {
                        verticalScrolled = true;
                        // Moving the finger down moves the content down: raw Y going from 400 to
                        // 430 takes offsetY from 50 to 20.
                        offsetY -= (int) (event.getRawY() - lastRawY);
                        clampOffset();
                        invalidate();
                    }
                }
                // Updated on every move, scrolling or not, so the first scrolling step uses only
                // the motion since the previous event and the rows do not jump by the slop
                // distance.
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (verticalScrolled) {
                    // View.onTouchEvent does not treat a cancel as a click, so a gesture that
                    // scrolled never fires the click listener.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
        }
        // Returns View's own result, which depends on whether this view is clickable.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean isClicked() {
        // Only the shown row set is asked, since it is the one the user touched.
        return currentTrackView.isClicked();
    }

    @Override
    public boolean canBeAddEffect(SXEffect effect) {
        // True if either effect row set accepts the effect.
        return effectTrackInstance.canBeAddEffect(effect) || filterOrAdjustTrackInstance.canBeAddEffect(effect);
    }

    @Override
    public void onProgressChanged(double time) {
        for (TrackView view : trackViews) {
            view.onProgressChanged(time);
        }
    }

    @Override
    public void removeMainTrack(SXMediaTrack removeTrack) {
        for (TrackView view : trackViews) {
            view.removeMainTrack(removeTrack);
        }
    }

    @Override
    public void updateMaxDuration(double v, boolean isAddEffect) {
        for (TrackView view : trackViews) {
            view.updateMaxDuration(v, isAddEffect);
        }
        // The instances' widths may have changed, and onMeasure derives this view's width from
        // them.
        requestLayout();
    }

    @Override
    public void updateMainTrack(SXMediaTrack track) {
        for (TrackView view : trackViews) {
            view.updateMainTrack(track);
        }
    }

    @Override
    public void updateTrack(SXTrack track) {
        for (TrackView view : trackViews) {
            view.updateTrack(track);
        }
    }

    @Override
    public void removeTrack(SXTrack track) {
        for (TrackView view : trackViews) {
            view.removeTrack(track);
        }
    }

    @Override
    public void addTrack(SXTrack track) {
        for (TrackView view : trackViews) {
            view.addTrack(track);
        }
    }

    @Override
    public void removeEffect(SXEffect effect) {
        for (TrackView view : trackViews) {
            view.removeEffect(effect);
        }
    }

    @Override
    public void addEffect(SXEffect effect) {
        for (TrackView view : trackViews) {
            view.addEffect(effect);
        }
    }

    @Override
    public void addEffectList(List<SXEffect> effectList, int itemIndex) {
        for (TrackView view : trackViews) {
            view.addEffectList(effectList, itemIndex);
        }
    }

    @Override
    public void addTrackGroup(List<SXTrackGroup> trackGroupList, int itemIndex) {
        for (TrackView view : trackViews) {
            view.addTrackGroup(trackGroupList, itemIndex);
        }
    }

    @Override
    public void updateEffect(SXEffect effect) {
        for (TrackView view : trackViews) {
            view.updateEffect(effect);
        }
    }

    @Override
    public void addMainTrack(List<SXMediaTrack> mediaTrackList) {
        for (TrackView view : trackViews) {
            view.addMainTrack(mediaTrackList);
        }
    }

    @Override
    public void updateMainTrackDuration(SXMediaTrack currentTrack) {
        for (TrackView view : trackViews) {
            view.updateMainTrackDuration(currentTrack);
        }
    }

    @Override
    public void updateEffectDuration(SXEffect effect) {
        for (TrackView view : trackViews) {
            view.updateEffectDuration(effect);
        }
    }

    @Override
    public void updateTrackDuration(SXTrack currentTrack) {
        for (TrackView view : trackViews) {
            view.updateTrackDuration(currentTrack);
        }
    }

    @Override
    public void cancelSelectTrackByClick() {
        // Each cancel goes to all instances, so a selection held by a hidden row set is cleared as
        // well.
        for (TrackView view : trackViews) {
            view.cancelSelectTrackByClick();
        }
    }

    @Override
    public void cancelSelectEffectByClick() {
        for (TrackView view : trackViews) {
            view.cancelSelectEffectByClick();
        }
    }

    @Override
    public void cancelSelectAudioByClick() {
        for (TrackView view : trackViews) {
            view.cancelSelectAudioByClick();
        }
    }

    @Override
    public void updateScaleSize(float scale) {
        for (TrackView view : trackViews) {
            view.updateScaleSize(scale);
        }
    }

    @Override
    public void updateTrackAnimation() {
        for (TrackView view : trackViews) {
            view.updateTrackAnimation();
        }
    }

    @Override
    public void onAudioThumbChanged(String id, int[] thumbs) {
        for (TrackView view : trackViews) {
            view.onAudioThumbChanged(id, thumbs);
        }
    }

    @Override
    public void setAudioGroup(List<SXTrackGroup> audioGroups) {
        for (TrackView view : trackViews) {
            view.setAudioGroup(audioGroups);
        }
    }

    @Override
    public void onTrackTextChanged(String path, String text) {
        for (TrackView view : trackViews) {
            view.onTrackTextChanged(path, text);
        }
    }

    @Override
    public void showTrackAnimationMask(boolean isText) {
        for (TrackView view : trackViews) {
            view.showTrackAnimationMask(isText);
        }
    }

    @Override
    public void hideDetailFragment() {
        for (TrackView view : trackViews) {
            view.hideDetailFragment();
        }
    }

    @Override
    public void onMovingUp() {
        for (TrackView view : trackViews) {
            view.onMovingUp();
        }
    }

    @Override
    public void onClickTransition(SXTrack currentIndex) {
        for (TrackView view : trackViews) {
            view.onClickTransition(currentIndex);
        }
    }

    @Override
    public void onTrackSelect(SXTrack currentTrack, boolean withEffect) {
        for (TrackView view : trackViews) {
            view.onTrackSelect(currentTrack, withEffect);
        }
    }

    @Override
    public void onTrackUnSelect(SXTrack currentTrack) {
        for (TrackView view : trackViews) {
            view.onTrackUnSelect(currentTrack);
        }
    }

    @Override
    public void onEffectSelect(SXEffect effectData, boolean effectChange) {
        for (TrackView view : trackViews) {
            view.onEffectSelect(effectData, effectChange);
        }
    }

    @Override
    public void onEffectUnSelect(SXEffect effectData) {
        for (TrackView view : trackViews) {
            view.onEffectUnSelect(effectData);
        }
    }

    @Override
    public void onAudioSelect(SXAudioTrack audioTrack, boolean withEffect) {
        for (TrackView view : trackViews) {
            view.onAudioSelect(audioTrack, withEffect);
        }
    }

    @Override
    public void onAudioUnSelect(SXAudioTrack audioTrack) {
        for (TrackView view : trackViews) {
            view.onAudioUnSelect(audioTrack);
        }
    }

    @Override
    public void onMovingDown() {
        for (TrackView view : trackViews) {
            view.onMovingDown();
        }
    }

    @Override
    public void onTouchScroll() {
        for (TrackView view : trackViews) {
            // Like the other broadcasts apart from updateMaxDuration, this one neither requests a
            // layout nor redraws this view.
            view.onTouchScroll();
        }
    }
}
