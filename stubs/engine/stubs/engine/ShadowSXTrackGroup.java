// Stand-in for the native side of com.quaveren.sxedit.SXTrackGroup (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXTrackGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

import stubs.engine.EditModel.Group;
import stubs.engine.EditModel.Manager;
import stubs.engine.EditModel.Track;

@Implements(SXTrackGroup.class)
public class ShadowSXTrackGroup {

    private static Group group(long m, String id) {
        Manager mg = EditModel.manager(m);
        return mg != null ? mg.group(id) : null;
    }

    @Implementation
    protected static boolean nAddTrack(long m, String groupId, String trackId, double time) {
        return EditModel.addToGroup(group(m, groupId), EditModel.track(m, trackId), time);
    }

    @Implementation
    protected static void nRemoveTrack(long m, String groupId, String trackId) {
        Group g = group(m, groupId);
        Track t = EditModel.track(m, trackId);
        if (g != null && t != null && t.group == g) {
            g.tracks.remove(t);
            t.group = null;
        }
    }

    @Implementation
    protected static void nClearTracks(long m, String groupId) {
        Group g = group(m, groupId);
        if (g != null) {
            for (Track t : g.tracks) {
                t.group = null;
            }
            g.tracks.clear();
        }
    }

    @Implementation
    protected static void nArrangeTracks(long m, String groupId, boolean closeGaps) {
        Group g = group(m, groupId);
        if (g != null) {
            g.arrange(closeGaps);
        }
    }

    @Implementation
    protected static String[] nTracks(long m, String groupId) {
        Group g = group(m, groupId);
        if (g == null) return null;
        List<Track> list = g.sorted();
        String[] ids = new String[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i).id;
        }
        return ids;
    }

    @Implementation
    protected static String nNeighbourTrack(long m, String groupId, String trackId, int direction) {
        Group g = group(m, groupId);
        Track t = EditModel.track(m, trackId);
        if (g == null || t == null) return null;
        List<Track> list = g.sorted();
        int i = list.indexOf(t);
        int j = i + (direction < 0 ? -1 : 1);
        return i >= 0 && j >= 0 && j < list.size() ? list.get(j).id : null;
    }

    @Implementation
    protected static String nSplitTrack(long m, String groupId, String trackId, double time) {
        Track t = EditModel.track(m, trackId);
        if (t == null || t.group != group(m, groupId)) return null;
        Track second = EditModel.split(EditModel.manager(m), t, time);
        return second != null ? second.id : null;
    }
}
