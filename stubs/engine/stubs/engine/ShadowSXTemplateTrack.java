// Stand-in for the native side of com.quaveren.sxedit.SXTemplateTrack (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXTemplateTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.engine.EditModel.Track;

/** The editor makes no template tracks of its own; one read back from a draft keeps its json. */
@Implements(SXTemplateTrack.class)
public class ShadowSXTemplateTrack {

    @Implementation
    protected static long nGetConfigUtils(long m, int o, String id) {
        return 0;
    }

    @Implementation
    protected static void nSetTemplateReplaceJson(long m, int o, String id, String json) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.templateJson = json;
        }
    }
}
