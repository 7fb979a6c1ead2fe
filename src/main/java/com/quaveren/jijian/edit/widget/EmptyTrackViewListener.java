/*
 * Supplies empty bodies for every track, main-track and effect callback of TrackViewListener, so
 * an implementer overrides only the few it uses, such as updateMaxDuration and updateScaleSize.
 * RowTrackInstance and TrackFlexibleRuler build on it.
 */
package com.quaveren.jijian.edit.widget;

import com.quaveren.jijian.edit.listener.TrackViewListener;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;

import java.util.List;

/**
 * Empty bodies for the track and effect updates of TrackViewListener, for the views that follow
 * only the timeline length and the scale (the time ruler, the music and effect rows).
 */
interface EmptyTrackViewListener extends TrackViewListener {

    /**
     * The play position is ignored by default, so implementers are not redrawn as playback moves.
     */
    @Override
    default void onProgressChanged(double time) {
    }

    @Override
    default void removeMainTrack(SXMediaTrack removeTrack) {
    }

    @Override
    default void updateMainTrack(SXMediaTrack track) {
    }

    @Override
    default void updateTrack(SXTrack track) {
    }

    @Override
    default void removeTrack(SXTrack track) {
    }

    @Override
    default void addTrack(SXTrack track) {
    }

    @Override
    default void removeEffect(SXEffect effect) {
    }

    @Override
    default void addEffect(SXEffect effect) {
    }

    @Override
    default boolean canBeAddEffect(SXEffect effect) {
        // An implementer that does not override this answers that no effect can be added to it.
        return false;
    }

    @Override
    default void addEffectList(List<SXEffect> effectList, int itemIndex) {
    }

    @Override
    default void addTrackGroup(List<SXTrackGroup> trackGroupList, int itemIndex) {
    }

    @Override
    default void updateEffect(SXEffect effect) {
    }

    @Override
    default void addMainTrack(List<SXMediaTrack> mediaTrackList) {
    }

    @Override
    default void updateMainTrackDuration(SXMediaTrack currentTrack) {
    }

    @Override
    default void updateEffectDuration(SXEffect effect) {
    }

    @Override
    default void updateTrackDuration(SXTrack currentTrack) {
    }

    /**
     * Tap-cancel callbacks do nothing by default, so a cancelled selection elsewhere leaves these
     * views as they are.
     */
    @Override
    default void cancelSelectTrackByClick() {
    }

    @Override
    default void cancelSelectEffectByClick() {
    }
}
