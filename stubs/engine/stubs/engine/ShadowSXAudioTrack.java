// Stand-in for the native side of com.quaveren.sxedit.SXAudioTrack (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXAudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.engine.EditModel.Track;

/** Fades are clamped to the track's duration. */
@Implements(SXAudioTrack.class)
public class ShadowSXAudioTrack {

    @Implementation
    protected static double nFadeInDuration(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? t.fadeIn : 0;
    }

    @Implementation
    protected static void nSetFadeInDuration(long m, int o, String id, double duration) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.fadeIn = Math.max(0, Math.min(duration, t.duration));
        }
    }

    @Implementation
    protected static double nFadeOutDuration(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? t.fadeOut : 0;
    }

    @Implementation
    protected static void nSetFadeOutDuration(long m, int o, String id, double duration) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.fadeOut = Math.max(0, Math.min(duration, t.duration));
        }
    }
}
