/*
 * Callbacks for selecting and deselecting tracks, effects and audio tracks, clicking a transition,
 * moving up or down, touch scrolling and hiding the detail fragment.
 */
package com.quaveren.jijian.edit.listener;

import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXTrack;

public interface TrackActionListener {
    void hideDetailFragment();
    void onMovingUp();
    void onClickTransition(SXTrack currentIndex);

    void onTrackSelect(SXTrack currentTrack, boolean withEffect);
    void onTrackUnSelect(SXTrack currentTrack);
    void onEffectSelect(SXEffect effectData, boolean effectChange);
    void onEffectUnSelect(SXEffect effectData);

    /**
     * The audio callbacks default to doing nothing, so implementers override them only if they
     * handle audio.
     */
    default void onAudioSelect(SXAudioTrack audioTrack, boolean withEffect) {

    }

    default void onAudioUnSelect(SXAudioTrack audioTrack) {

    }

    void onMovingDown();

    void onTouchScroll();
}
