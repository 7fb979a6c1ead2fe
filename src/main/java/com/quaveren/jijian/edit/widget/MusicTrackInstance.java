/*
 * Turns a list of audio groups into clip beans for RowTrackInstance, one row per group index. It
 * draws each clip's wave from amplitude arrays that arrive separately through onAudioThumbChanged
 * and are matched to clips by id. Taps that select a clip are forwarded to TrackActionManager.
 * Selection changes made elsewhere are mirrored back through onAudioSelect and onAudioUnSelect.
 * Layout, the selection frame and edge trimming come from the base class.
 */
package com.quaveren.jijian.edit.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;

import java.util.HashMap;
import java.util.List;

/**
 * The audio rows: one row per audio group, each clip drawn with its wave when thumbnails have
 * arrived. Selecting a clip reports it through TrackActionManager.onAudioSelect.
 */
public class MusicTrackInstance extends RowTrackInstance {
    /**
     * Wave amplitudes (0..100) keyed by the id they were reported with.
     */
    private final HashMap<String, int[]> audioThumbs = new HashMap<>();
    /**
     * Translucent paint for the wave bars, so the clip colour shows through them.
     */
    private final Paint wavePaint = new Paint();

    public MusicTrackInstance(TrackGroupView parent) {
        // The base constructor runs init, which sets pxSize and the handle bitmaps; layoutBean and
        // drawContent depend on both.
        super(parent);
        wavePaint.setColor(Color.parseColor("#8CFFFFFF"));
    }

    @Override
    protected int getTrackColor() {
        return Color.parseColor("#2E7D6B");
    }

    /**
     * Rebuilds the clips from the groups; the selection is kept when its clip still exists.
     */
    @Override
    public void setAudioGroup(List<SXTrackGroup> audioGroups) {
        // The id is kept before the list is cleared, because every bean is rebuilt as a new
        // object, so the old selection can only be found again by id.
        String selectedId = mSelectedTrack != null ? mSelectedTrack.id : null;
        trackBeanList.clear();
        mSelectedTrack = null;
        if (audioGroups != null) {
            // The group's index is its row, so the clip's y is level times TRACK_HEIGHT. A null
            // group is skipped but still uses up its row index.
            for (int level = 0; level < audioGroups.size(); level++) {
                SXTrackGroup group = audioGroups.get(level);
                if (group == null) {
                    continue;
                }
                for (SXTrack track : group.getTracks()) {
                    if (!(track instanceof SXAudioTrack)) {
                        continue;
                    }
                    SXAudioTrack audio = (SXAudioTrack) track;
                    TrackBean bean = new TrackBean();
                    bean.mediaType = TrackBean.typeMusic;
                    bean.audioItem = audio;
                    bean.id = audio.getTrackId();
                    bean.mLevel = level;
                    // The text is empty, so the base onDraw shows no label over the wave.
                    bean.text = "";
                    layoutBean(bean, audio.getDisplayTime(), audio.getDuration());
                    trackBeanList.add(bean);
                    // If nothing was selected, selectedId is null and this never matches. A
                    // selected clip that is gone leaves the selection null.
                    if (bean.id.equals(selectedId)) {
                        mSelectedTrack = bean;
                    }
                }
            }
        }
        updateMaxWidth();
    }

    @Override
    public void onAudioThumbChanged(String id, int[] thumbs) {
        // A later report for the same id replaces the earlier one; postInvalidate lets this be
        // called off the UI thread.
        audioThumbs.put(id, thumbs);
        parentView.postInvalidate();
    }

    @Override
    protected void drawContent(Canvas canvas, TrackBean bean, RectF rect) {
        // A clip whose amplitudes have not arrived yet shows only its coloured body.
        int[] thumbs = audioThumbs.get(bean.id);
        if (thumbs == null || thumbs.length == 0) {
            return;
        }
        // The amplitudes are spread over the clip, one bar per 3 px.
        float barWidth = pxSize * 2;
        float step = pxSize * 3;
        float half = rect.height() / 2;
        // For example, with pxSize 3, step is 9, and a 300 px clip gets 33 bars. With 100
        // amplitudes, bar 32 reads index 32*100/33 = 96. The long product cannot overflow, and the
        // index stays below the array length.
        int bars = (int) (rect.width() / step);
        for (int i = 0; i < bars; i++) {
            int value = thumbs[(int) ((long) i * thumbs.length / Math.max(1, bars))];
            // The value is clamped to 0..100, and the height is at least pxSize so that silence
            // still shows a thin line. A value of 50 in a 60 px rect gives h = 15, a 30 px bar.
            float h = Math.max(pxSize, half * Math.min(100, Math.max(0, value)) / 100f);
            float x = rect.left + i * step;
            canvas.drawRect(x, rect.centerY() - h, x + barWidth, rect.centerY() + h, wavePaint);
        }
    }

    @Override
    protected void notifySelect(TrackBean bean, boolean wasSelected) {
        TrackActionManager.getInstance().onAudioSelect(bean.audioItem, wasSelected);
    }

    @Override
    public void onAudioSelect(SXAudioTrack audioTrack, boolean withEffect) {
        if (audioTrack == null) {
            return;
        }
        // A track that is not in these rows leaves the current selection unchanged.
        TrackBean bean = findBean(audioTrack.getTrackId());
        if (bean != null) {
            mSelectedTrack = bean;
            parentView.invalidate();
        }
    }

    @Override
    public void onAudioUnSelect(SXAudioTrack audioTrack) {
        // Any audio unselect clears this row set's selection, whichever track it names.
        cancelSelect();
    }

    @Override
    public void cancelSelectAudioByClick() {
        if (mSelectedTrack != null) {
            // The track is read before cancelSelect clears mSelectedTrack, so it can still be
            // reported.
            SXAudioTrack audio = mSelectedTrack.audioItem;
            cancelSelect();
            TrackActionManager.getInstance().onAudioUnSelect(audio);
        }
    }
}
