/*
 * Callbacks that keep a track view in step with editing: progress changes, adding, updating and
 * removing tracks, main tracks, effects and track groups, duration and scale updates, and
 * click-state queries.
 */
package com.quaveren.jijian.edit.listener;

import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;

import java.util.List;

public interface TrackViewListener {
    void onProgressChanged(double time);
    void removeMainTrack(SXMediaTrack removeTrack);

    void updateMaxDuration(double v, boolean isAddEffect);
    void updateMainTrack(SXMediaTrack track);
    void updateTrack(SXTrack track);
    void removeTrack(SXTrack track);
    void addTrack(SXTrack track);
    void removeEffect(SXEffect effect);
    void addEffect(SXEffect effect);

    /**
     * canBeAddEffect and isClicked are the only members here that return a value.
     */
    boolean canBeAddEffect(SXEffect effect);
    void addEffectList(List<SXEffect> effectList, int itemIndex);
    void addTrackGroup(List<SXTrackGroup> trackGroupList, int itemIndex);
    void updateEffect(SXEffect effect);
    void addMainTrack(List<SXMediaTrack> mediaTrackList);
    void updateMainTrackDuration(SXMediaTrack currentTrack);
    void updateEffectDuration(SXEffect effect);
    void updateTrackDuration(SXTrack currentTrack);
    boolean isClicked();

    void cancelSelectTrackByClick();
    void cancelSelectEffectByClick();

    void updateScaleSize(float scale);

    /**
     * The six default methods do nothing, so an implementation need override only those it
     * handles.
     */
    default void updateTrackAnimation() {

    }

    /**
     * Audio thumbnails arrive as an int array together with the audio track's id.
     */
    default void onAudioThumbChanged(String id, int[] thumbs) {

    }

    default void setAudioGroup(List<SXTrackGroup> audioGroups) {

    }

    default void cancelSelectAudioByClick() {

    }

    default void onTrackTextChanged(String path, String text) {

    }

    default void showTrackAnimationMask(boolean isText) {
    }
}
