// Stand-in for the native side of com.quaveren.sxedit.SXComposite (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXComposite;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.engine.EditModel.Composite;
import stubs.engine.EditModel.Group;
import stubs.engine.EditModel.Manager;
import stubs.engine.EditModel.Track;

@Implements(SXComposite.class)
public class ShadowSXComposite {

    private static Composite composite(long m, String id) {
        Manager mg = EditModel.manager(m);
        return mg != null && id != null ? mg.composites.get(id) : null;
    }

    @Implementation
    protected static String nAddNewGroup(long m, String compositeId) {
        Composite c = composite(m, compositeId);
        if (c == null) return null;
        Group g = EditModel.newGroup(c);
        c.groups.add(g);
        return g.id;
    }

    @Implementation
    protected static boolean nHasGroup(long m, String compositeId, String groupId) {
        Composite c = composite(m, compositeId);
        Group g = c != null ? EditModel.manager(m).group(groupId) : null;
        return g != null && g.owner == c;
    }

    @Implementation
    protected static String nCreateMediaTrack(long m, String compositeId, String path) {
        Composite c = composite(m, compositeId);
        Track t = c != null ? EditModel.newMediaTrack(EditModel.manager(m), c, path, 0) : null;
        return t != null ? t.id : null;
    }

    @Implementation
    protected static String nCloneTrack(long m, String compositeId, String trackId) {
        Track src = EditModel.track(m, trackId);
        return src != null && src.owner != null && src.owner.id.equals(compositeId)
                ? EditModel.cloneTrack(EditModel.manager(m), src).id : null;
    }

    @Implementation
    protected static void nDeleteTrack(long m, String compositeId, String trackId) {
        Track t = EditModel.track(m, trackId);
        if (t != null && t.owner != null && t.owner.id.equals(compositeId)) {
            EditModel.manager(m).removeTrack(t);
        }
    }

    @Implementation
    protected static double nDuration(long m, String compositeId) {
        Composite c = composite(m, compositeId);
        return c != null ? c.duration() : 0;
    }

    @Implementation
    protected static void nSetDuration(long m, String compositeId, double duration) {
        Composite c = composite(m, compositeId);
        if (c != null) {
            c.duration = Math.max(0, duration);
        }
    }

    @Implementation
    protected static double nContentMaxTime(long m, String compositeId, boolean includeAudio) {
        Composite c = composite(m, compositeId);
        return c != null ? c.contentMaxTime(includeAudio) : 0;
    }
}
