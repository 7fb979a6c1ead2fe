/*
 * Acts as a hub between the editing timeline's views and the code that reacts to their actions.
 * Views register through putTrackView and get each TrackViewListener call fanned out to them in
 * registration order. Action listeners register through putTrackActionListener and get selection,
 * movement and scroll events. Selection events also update three shared selection fields and tell
 * the views to drop the other kinds of selection. Edge drags arrive in cutTrackOrEffect as
 * TrackBean pixel positions, which TrackUtil turns into times before they go to ActionManager's
 * listener or are written straight onto the effect or audio.
 */
package com.quaveren.jijian.edit.manager;

import android.util.Log;

import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.listener.TrackActionListener;
import com.quaveren.jijian.edit.listener.TrackViewListener;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.jijian.edit.widget.TrackGroupView;
import com.quaveren.jijian.edit.widget.VideoTrackView;
import com.quaveren.jijian.utils.Logger;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;

import java.util.ArrayList;
import java.util.List;

public class TrackActionManager implements TrackViewListener, TrackActionListener {
    /**
     * Created lazily by getInstance and dropped by destroy. After destroy, the next getInstance
     * builds a fresh manager with empty lists and no selection, so views and listeners must
     * register again.
     */
    private static TrackActionManager instance;
    /**
     * putTrackView skips a listener already present (by equals), so each view gets one call per
     * broadcast. A view must not add or remove itself inside a callback, because the for-each
     * loops over this ArrayList would throw ConcurrentModificationException.
     */
    private List<TrackViewListener> trackViewList = new ArrayList<>();
    /**
     * Listeners here get the select, unselect, movement, scroll and transition callbacks.
     * putTrackActionListener uses the same duplicate check as putTrackView.
     */
    private List<TrackActionListener> trackActionListenerList = new ArrayList<>();

    /**
     * The current selection, written only by the select and unselect callbacks below. The getters
     * return it as stored, so null means nothing of that kind is selected.
     */
    private SXTrack mCurrentSelectTrack;
    private SXEffect mCurrentSelectEffect;
    private SXAudioTrack mCurrentSelectAudio;

    public static TrackActionManager getInstance() {
        if (instance == null) {
            instance = new TrackActionManager();
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public void putTrackView(TrackViewListener listener) {
        if (!trackViewList.contains(listener)) {
            trackViewList.add(listener);
        }
    }

    public void removeTrackView(TrackViewListener listener) {
        trackViewList.remove(listener);
    }

    public void putTrackActionListener(TrackActionListener listener) {
        if (!trackActionListenerList.contains(listener)) {
            trackActionListenerList.add(listener);
        }
    }

    public void removeTrackActionListener(TrackActionListener listener) {
        trackActionListenerList.remove(listener);
    }

    public SXTrack getCurrentSelectTrack() {
        return mCurrentSelectTrack;
    }

    public SXEffect getCurrentSelectEffect() {
        return mCurrentSelectEffect;
    }

    public SXAudioTrack getCurrentSelectAudio() {
        return mCurrentSelectAudio;
    }

    /**
     * Returns nothing despite its name. For each registered VideoTrackView it finds the main track
     * under the centre cursor, at the main track's scroll offset plus half the screen width, and
     * reports it as a non-initial selection. For example, a scroll of 300 with a half-width of 540
     * looks up position 840.
     */
    public void getCursorSelectMainTrack() {
        for (TrackViewListener view : trackViewList) {
            if (view instanceof VideoTrackView) {
                SXTrack track = ((VideoTrackView) view).getCursorSelectMainTrack(TrackUtil.getInstance().getMainTrackScrollX() + (TrackConfig.SCREEN_WIDTH_HALF));
                // Goes through getInstance, so the selection reaches the current singleton's
                // listeners and also clears effect and audio selection. A null lookup result is
                // passed on too and clears the stored track.
                TrackActionManager.getInstance().onTrackSelect(track, false);
            }
        }
    }

    @Override
    public boolean isClicked() {
        // The manager keeps no click state of its own and does not ask its views, so it always
        // answers false.
        return false;
    }

    @Override
    public void updateMaxDuration(double maxDuration, boolean isBroadcast) {
        // This and the broadcasts below forward the call unchanged to every registered view, in
        // registration order, with no filtering.
        for (TrackViewListener view : trackViewList) {
            view.updateMaxDuration(maxDuration, isBroadcast);
        }
    }

    @Override
    public void updateScaleSize(float scaleSize) {
        for (TrackViewListener view : trackViewList) {
            view.updateScaleSize(scaleSize);
        }
    }

    @Override
    public void cancelSelectTrackByClick() {
        for (TrackViewListener view : trackViewList) {
            view.cancelSelectTrackByClick();
        }
    }

    @Override
    public void cancelSelectEffectByClick() {
        for (TrackViewListener view : trackViewList) {
            view.cancelSelectEffectByClick();
        }
    }

    @Override
    public void cancelSelectAudioByClick() {
        for (TrackViewListener view : trackViewList) {
            view.cancelSelectAudioByClick();
        }
    }

    @Override
    public void updateTrack(SXTrack track) {
        for (TrackViewListener view : trackViewList) {
            view.updateTrack(track);
        }
    }

    @Override
    public void updateMainTrack(SXMediaTrack track) {
        for (TrackViewListener view : trackViewList) {
            view.updateMainTrack(track);
        }
    }

    @Override
    public void updateEffect(SXEffect effect) {
        for (TrackViewListener view : trackViewList) {
            view.updateEffect(effect);
        }
    }

    @Override
    public void updateTrackDuration(SXTrack track) {
        for (TrackViewListener view : trackViewList) {
            view.updateTrackDuration(track);
        }
    }

    @Override
    public void updateMainTrackDuration(SXMediaTrack track) {
        for (TrackViewListener view : trackViewList) {
            view.updateMainTrackDuration(track);
        }
    }

    @Override
    public void updateEffectDuration(SXEffect effect) {
        for (TrackViewListener view : trackViewList) {
            view.updateEffectDuration(effect);
        }
    }

    @Override
    public void removeTrack(SXTrack track) {
        for (TrackViewListener view : trackViewList) {
            view.removeTrack(track);
        }
    }

    @Override
    public void removeMainTrack(SXMediaTrack track) {
        for (TrackViewListener view : trackViewList) {
            view.removeMainTrack(track);
        }
    }

    @Override
    public void removeEffect(SXEffect effect) {
        for (TrackViewListener view : trackViewList) {
            view.removeEffect(effect);
        }
    }

    @Override
    public void addTrack(SXTrack track) {
        for (TrackViewListener view : trackViewList) {
            view.addTrack(track);
        }
    }

    @Override
    public void addMainTrack(List<SXMediaTrack> trackList) {
        for (TrackViewListener view : trackViewList) {
            view.addMainTrack(trackList);
        }
    }

    @Override
    public void addEffect(SXEffect effect) {
        for (TrackViewListener view : trackViewList) {
            view.addEffect(effect);
        }
    }

    @Override
    public void addTrackGroup(List<SXTrackGroup> trackList, int groupType) {
        for (TrackViewListener view : trackViewList) {
            view.addTrackGroup(trackList, groupType);
        }
    }

    @Override
    public void addEffectList(List<SXEffect> effectList, int effectType) {
        for (TrackViewListener view : trackViewList) {
            view.addEffectList(effectList, effectType);
        }
    }

    @Override
    public void onProgressChanged(double progress) {
        for (TrackViewListener view : trackViewList) {
            view.onProgressChanged(progress);
        }
    }

    @Override
    public boolean canBeAddEffect(SXEffect effect) {
        // Only the first registered TrackGroupView decides, and later views are not asked. With no
        // TrackGroupView registered, the effect is refused.
        for (TrackViewListener view : trackViewList) {
            if (view instanceof TrackGroupView) {
                return view.canBeAddEffect(effect);
            }
        }
        return false;
    }

    @Override
    public void onAudioSelect(SXAudioTrack audio, boolean isAddAudio) {
        // Stores the audio first, even when it is null. Effect selection is then cleared on the
        // views only for a non-null audio, and track selection only if a track is stored.
        // Listeners hear the event last, after the views have been updated.
        mCurrentSelectAudio = audio;

        if (audio != null) {
            cancelSelectEffectByClick();
        }

        if (mCurrentSelectTrack != null) {
            cancelSelectTrackByClick();
        }

        for (TrackActionListener listener : trackActionListenerList) {
            listener.onAudioSelect(audio, isAddAudio);
        }
    }

    @Override
    public void onAudioUnSelect(SXAudioTrack audio) {
        // Clears the stored audio whatever audio is passed, before listeners are told.
        mCurrentSelectAudio = null;
        for (TrackActionListener listener : trackActionListenerList) {
            listener.onAudioUnSelect(audio);
        }
    }

    @Override
    public void onMovingUp() {
        for (TrackActionListener listener : trackActionListenerList) {
            listener.onMovingUp();
        }
    }

    @Override
    public void onMovingDown() {
        for (TrackActionListener listener : trackActionListenerList) {
            listener.onMovingDown();
        }
    }

    @Override
    public void onTouchScroll() {
        for (TrackActionListener listener : trackActionListenerList) {
            listener.onTouchScroll();
        }
    }

    @Override
    public void onTrackSelect(SXTrack track, boolean isInit) {
        //需要去掉特效和音频的选中状态
        mCurrentSelectTrack = track;
        // Both cancels run only when that kind is stored as selected. The new track is stored
        // before them, so it is already in place while the views cancel.
        if (mCurrentSelectEffect != null) {
            cancelSelectEffectByClick();
        }

        if (mCurrentSelectAudio != null) {
            cancelSelectAudioByClick();
        }

        for (TrackActionListener listener : trackActionListenerList) {
            listener.onTrackSelect(track, isInit);
        }
    }

    @Override
    public void onEffectSelect(SXEffect effect, boolean isInit) {
        //需要去掉素材和音频的选中状态
        mCurrentSelectEffect = effect;
        // Mirrors onTrackSelect: the effect is stored first, then track and audio selection are
        // cancelled only if they are stored.
        if (mCurrentSelectTrack != null) {
            cancelSelectTrackByClick();
        }

        if (mCurrentSelectAudio != null) {
            cancelSelectAudioByClick();
        }

        for (TrackActionListener listener : trackActionListenerList) {
            listener.onEffectSelect(effect, isInit);
        }
    }

    @Override
    public void onEffectUnSelect(SXEffect effect) {
        // Clears the stored effect whatever effect is passed, then informs listeners.
        mCurrentSelectEffect = null;
        for (TrackActionListener listener : trackActionListenerList) {
            listener.onEffectUnSelect(effect);
        }
    }

    @Override
    public void onTrackUnSelect(SXTrack track) {
        // Clears the stored track whatever track is passed, then informs listeners.
        mCurrentSelectTrack = null;
        for (TrackActionListener listener : trackActionListenerList) {
            listener.onTrackUnSelect(track);
        }
    }

    @Override
    public void onClickTransition(SXTrack nextTrack) {
        for (TrackActionListener listener : trackActionListenerList) {
            listener.onClickTransition(nextTrack);
        }
    }

    @Override
    public void setAudioGroup(List<SXTrackGroup> audioGroup) {
        for (TrackViewListener listener : trackViewList) {
            listener.setAudioGroup(audioGroup);
        }
    }

    /**
     * 裁切素材、特效或音频，type 为 1 时裁切头部，为 2 时裁切尾部
     */
    public void cutTrackOrEffect(TrackBean trackBean, int type) {
        Log.d("TAG", "cutTrack: start=" + (double) trackBean.mStartX + ", end=" + (double) trackBean.mEndX + ", duration=" + trackBean.duration + ",touchPoint=" + trackBean.touchPoint);
        // Only one target is cut: a track wins over an effect, and an effect over audio. A bean
        // with none of them does nothing.
        if (trackBean.track != null) {
            if (trackBean.track instanceof SXMediaTrack) {
                SXMediaTrack mainTrack = (SXMediaTrack) trackBean.track;
                // Editor-owned media tracks go through the listener's main-track cut methods.
                // Every other track uses cutTrackStart or cutTrackEnd.
                if (mainTrack.getOwnerType() == SXTrack.SXTrackOwnerType.Editor) {
                    if (type == 1) {
                        // Pixel positions include a leading half-screen gap, so subtracting
                        // SCREEN_WIDTH_HALF gives the edge's distance from time zero. For example,
                        // mStartX 740 with a half-width of 540 leaves 200 pixels, which
                        // getDurationByLength turns into the new start time.
                        double startTime = TrackUtil.getInstance().getDurationByLength(trackBean.mStartX - TrackConfig.SCREEN_WIDTH_HALF);
                        ActionManager.getInstance().getListener().cutMainTrackStart(mainTrack, startTime);
                    } else if (type == 2) {
                        // For a tail cut, the right edge's timeline time is passed, not the clip's
                        // width.
                        double cutDuration = TrackUtil.getInstance().getDurationByLength(trackBean.mEndX - TrackConfig.SCREEN_WIDTH_HALF);
                        ActionManager.getInstance().getListener().cutMainTrackEnd(mainTrack, cutDuration);
                    } else {
                        // Any other type only logs here. The other targets ignore it silently.
                        Logger.d("onTrackSeek touchPoint=0");
                    }
                } else {
                    cutTrackOrEffect(trackBean, mainTrack, type);
                }
            } else {
                cutTrackOrEffect(trackBean, trackBean.track, type);
            }
        } else if (trackBean.effect != null) {
            cutTrackOrEffect(trackBean, trackBean.effect, type);
        } else if (trackBean.audioItem != null) {
            cutAudio(trackBean, trackBean.audioItem, type);
        }
    }

    private void cutTrackOrEffect(TrackBean trackBean, SXTrack track, int type) {
        if (type == 1) { // 裁切头部
            // Uses the same pixel-to-time mapping as the main track. ActionManager.setEditManager
            // must have been called first, because getListener returns null until then.
            double startTime = TrackUtil.getInstance().getDurationByLength(trackBean.mStartX - TrackConfig.SCREEN_WIDTH_HALF);
            ActionManager.getInstance().getListener().cutTrackStart(track, startTime);
        } else if (type == 2) { // 裁切尾部
            double cutDuration = TrackUtil.getInstance().getDurationByLength(trackBean.mEndX - TrackConfig.SCREEN_WIDTH_HALF);
            ActionManager.getInstance().getListener().cutTrackEnd(track, cutDuration);
        }
    }

    private void cutTrackOrEffect(TrackBean trackBean, SXEffect effect, int type) {
        if (type == 1) { // 裁切头部
            double startTime = TrackUtil.getInstance().getDurationByLength(trackBean.mStartX - TrackConfig.SCREEN_WIDTH_HALF);
            // Effects are changed in place rather than through the listener. A head cut moves the
            // start to the left edge and recomputes the duration from the edge span, so the right
            // edge stays where it was. For example, edges at 740 and 940 give a 200-pixel span.
            effect.setStartTime(startTime);
            double cutDuration = TrackUtil.getInstance().getDurationByLength(trackBean.mEndX - trackBean.mStartX);
            effect.setDuration(cutDuration);
        } else if (type == 2) { // 裁切尾部
            // A tail cut keeps the start and sets the duration from the current edge span.
            double cutDuration = TrackUtil.getInstance().getDurationByLength(trackBean.mEndX - trackBean.mStartX);
            effect.setDuration(cutDuration);
        }
    }

    private void cutAudio(TrackBean trackBean, SXAudioTrack audio, int type) {
        if (type == 1) { // 裁切头部
            // The offset is the new head time minus the audio's current start time, so it is
            // relative to where the audio begins. Start stays, so the source keeps its place, and
            // the duration comes from the edge width; double results are narrowed to float.
            float startTime = (float) TrackUtil.getInstance().getDurationByLength(trackBean.mStartX - TrackConfig.SCREEN_WIDTH_HALF);
            audio.setOffsetTime(startTime - audio.getStartTime());
            double headCutDuration = TrackUtil.getInstance().getDurationByLength(trackBean.mEndX - trackBean.mStartX);
            audio.setDuration((float) headCutDuration);
        } else if (type == 2) { // 裁切尾部
            // A tail cut leaves start and offset alone and sets only the duration, from the edge
            // span.
            double cutDuration = TrackUtil.getInstance().getDurationByLength(trackBean.mEndX - trackBean.mStartX);
            audio.setDuration((float) cutDuration);
        }
    }

    @Override
    public void hideDetailFragment() {
        for (TrackActionListener listener : trackActionListenerList) {
            listener.hideDetailFragment();
        }
    }

    @Override
    public void updateTrackAnimation() {
        for (TrackViewListener view : trackViewList) {
            view.updateTrackAnimation();
        }
    }

    @Override
    public void showTrackAnimationMask(boolean visible) {
        for (TrackViewListener view : trackViewList) {
            view.showTrackAnimationMask(visible);
        }
    }

    @Override
    public void onAudioThumbChanged(String path, int[] thumbs) {
        for (TrackViewListener view : trackViewList) {
            // Audio waveform thumbnails go only to TrackGroupView instances, so other views never
            // receive them.
            if (view instanceof TrackGroupView) {
                view.onAudioThumbChanged(path, thumbs);
            }
        }
    }

    @Override
    public void onTrackTextChanged(String trackID, String text) {
        for (TrackViewListener view : trackViewList) {
            view.onTrackTextChanged(trackID, text);
        }
    }
}
