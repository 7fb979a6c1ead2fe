// Stand-in for the native side of com.quaveren.sxedit.SXTrack (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.engine.EditModel.Track;

@Implements(SXTrack.class)
public class ShadowSXTrack {

    @Implementation
    protected static int nTrackType(long m, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null ? t.type : -1;
    }

    @Implementation
    protected static int nOwnerType(long m, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null && t.owner != null ? 1 : 0;
    }

    @Implementation
    protected static boolean nIsValid(long m, int ownerType, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null && (t.resource == null || t.resource.isValid());
    }

    @Implementation
    protected static String nGroupId(long m, int ownerType, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null && t.group != null ? t.group.id : null;
    }

    @Implementation
    protected static double nStartTime(long m, int ownerType, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null ? t.start : 0;
    }

    @Implementation
    protected static void nSetStartTime(long m, int ownerType, String trackId, double startTime) {
        Track t = EditModel.track(m, trackId);
        if (t != null) {
            t.start = startTime;
        }
    }

    @Implementation
    protected static double nOffsetTime(long m, int ownerType, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null ? t.offset : 0;
    }

    @Implementation
    protected static void nSetOffsetTime(long m, int ownerType, String trackId, double offsetTime) {
        Track t = EditModel.track(m, trackId);
        if (t != null) {
            // a clip cannot start before its source does; a still has no such limit
            t.offset = t.isClip() ? Math.max(0, offsetTime) : offsetTime;
        }
    }

    @Implementation
    protected static double nDisplayTime(long m, int ownerType, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null ? t.display() : 0;
    }

    @Implementation
    protected static double nDuration(long m, int ownerType, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null ? t.duration : 0;
    }

    @Implementation
    protected static void nSetDuration(long m, int ownerType, String trackId, double duration) {
        Track t = EditModel.track(m, trackId);
        if (t != null) {
            t.setDuration(duration);
        }
    }

    @Implementation
    protected static void nMoveToTime(long m, int ownerType, String trackId, double time) {
        Track t = EditModel.track(m, trackId);
        if (t != null) {
            t.moveTo(time);
        }
    }

    @Implementation
    protected static int[] nTrackSize(long m, int ownerType, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null ? t.contentSize() : null;
    }

    @Implementation
    protected static double nSpeed(long m, int ownerType, String trackId) {
        Track t = EditModel.track(m, trackId);
        return t != null ? t.speed : 1;
    }

    @Implementation
    protected static void nSetSpeed(long m, int ownerType, String trackId, float speed) {
        Track t = EditModel.track(m, trackId);
        if (t != null && speed > 0) {
            t.setSpeed(speed);
        }
    }
}
