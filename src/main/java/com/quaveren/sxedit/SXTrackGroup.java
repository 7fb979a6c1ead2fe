package com.quaveren.sxedit;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of tracks, in the editor or in a composite. Later groups draw over earlier ones.
 */
public class SXTrackGroup {
    private final long mNativeManager;
    private final String mGroupId;

    SXTrackGroup(long nativeEditContext, String groupId) {
        mNativeManager = nativeEditContext;
        mGroupId = groupId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Places the track in this group so that it shows from the given time. False when the track
     * is invalid or already in a group.
     */
    public boolean addTrack(SXTrack track, double time) {
        return track != null && nAddTrack(mNativeManager, mGroupId, track.getTrackId(), time);
    }

    public void removeTrack(String trackId) {
        nRemoveTrack(mNativeManager, mGroupId, trackId);
    }

    public void clearTracks() {
        nClearTracks(mNativeManager, mGroupId);
    }

    /**
     * Lays the tracks end to end in time order (a transition overlaps a track with the next);
     * with closeGaps false only overlaps are pushed back.
     */
    public void arrangeTracks(boolean closeGaps) {
        nArrangeTracks(mNativeManager, mGroupId, closeGaps);
    }

    public List<SXTrack> getTracks() {
        List<SXTrack> tracks = new ArrayList<>();
        String[] ids = nTracks(mNativeManager, mGroupId);
        if (ids != null) {
            for (String id : ids) {
                SXTrack t = SXTrack.create(mNativeManager, id);
                if (t != null) {
                    tracks.add(t);
                }
            }
        }
        return tracks;
    }

    public SXTrack getTrack(String trackId) {
        for (SXTrack t : getTracks()) {
            if (t.getTrackId().equals(trackId)) {
                return t;
            }
        }
        return null;
    }

    public SXTrack findNextTrack(String trackId) {
        return SXTrack.create(mNativeManager, nNeighbourTrack(mNativeManager, mGroupId, trackId, 1));
    }

    public SXTrack findPreviousTrack(String trackId) {
        return SXTrack.create(mNativeManager, nNeighbourTrack(mNativeManager, mGroupId, trackId, -1));
    }

    /**
     * Cuts the track at the given time into it; the returned track is the second part.
     */
    public SXTrack splitTrack(String trackId, double time) {
        return SXTrack.create(mNativeManager, nSplitTrack(mNativeManager, mGroupId, trackId, time));
    }

    private static native boolean nAddTrack(long nativeEditContext, String groupId, String trackId, double time);
    private static native void nRemoveTrack(long nativeEditContext, String groupId, String trackId);
    private static native void nClearTracks(long nativeEditContext, String groupId);
    private static native void nArrangeTracks(long nativeEditContext, String groupId, boolean closeGaps);
    private static native String[] nTracks(long nativeEditContext, String groupId);
    private static native String nNeighbourTrack(long nativeEditContext, String groupId, String trackId, int direction);
    private static native String nSplitTrack(long nativeEditContext, String groupId, String trackId, double time);
}
