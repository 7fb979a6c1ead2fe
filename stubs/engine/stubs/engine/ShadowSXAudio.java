// Stand-in for the native side of com.quaveren.sxedit.SXAudio (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXAudio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.engine.EditModel.Track;

@Implements(SXAudio.class)
public class ShadowSXAudio {

    @Implementation
    protected static float nVolume(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? t.volume : 0;
    }

    @Implementation
    protected static void nSetVolume(long m, int o, String id, float volume) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.volume = Math.max(0, volume);
        }
    }

    @Implementation
    protected static float nPitch(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? t.pitch : 0;
    }

    @Implementation
    protected static void nSetPitch(long m, int o, String id, float pitch) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.pitch = pitch;
        }
    }
}
