// Stand-in for the native side of com.quaveren.sxedit.SXEditManager (engine libsx-edit), over EditModel.
package stubs.engine;

import android.view.Surface;

import com.quaveren.sxedit.SXEditManager;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.engine.EditModel.Composite;
import stubs.engine.EditModel.Group;
import stubs.engine.EditModel.Manager;
import stubs.engine.EditModel.Track;

@Implements(SXEditManager.class)
public class ShadowSXEditManager {

    @Implementation
    protected static long nCreate(String license, int width, int height, int fps, String fontFile, boolean enableSourceManager, String json) {
        return EditModel.createManager(license, width, height, fps, fontFile, enableSourceManager, json);
    }

    @Implementation
    protected static void nDestroy(long m) {
        EditModel.destroyManager(m);
    }

    @Implementation
    protected static int[] nSize(long m) {
        Manager mg = EditModel.manager(m);
        return mg != null ? new int[]{mg.width, mg.height} : null;
    }

    @Implementation
    protected static int nFps(long m) {
        Manager mg = EditModel.manager(m);
        return mg != null ? mg.fps : 0;
    }

    @Implementation
    protected static String nAddNewGroupAt(long m, int index) {
        Manager mg = EditModel.manager(m);
        if (mg == null) return null;
        Group g = EditModel.newGroup(null);
        if (index < 0 || index > mg.groups.size()) {
            mg.groups.add(g);
        } else {
            mg.groups.add(index, g);
        }
        return g.id;
    }

    @Implementation
    protected static boolean nHasGroup(long m, String groupId) {
        Manager mg = EditModel.manager(m);
        Group g = mg != null ? mg.group(groupId) : null;
        return g != null && g.owner == null;
    }

    @Implementation
    protected static void nDeleteGroup(long m, String groupId) {
        Manager mg = EditModel.manager(m);
        Group g = mg != null ? mg.group(groupId) : null;
        if (g != null && g.owner == null) {
            for (Track t : g.tracks) {
                t.group = null;
            }
            g.tracks.clear();
            mg.groups.remove(g);
        }
    }

    @Implementation
    protected static String nCreateComposite(long m, int width, int height, double duration) {
        Manager mg = EditModel.manager(m);
        return mg != null ? EditModel.newComposite(mg, width, height, duration).id : null;
    }

    @Implementation
    protected static boolean nHasComposite(long m, String compositeId) {
        Manager mg = EditModel.manager(m);
        return mg != null && compositeId != null && mg.composites.containsKey(compositeId);
    }

    @Implementation
    protected static String nCreateMediaTrack(long m, String path, long resource) {
        Manager mg = EditModel.manager(m);
        Track t = mg != null ? EditModel.newMediaTrack(mg, null, path, resource) : null;
        return t != null ? t.id : null;
    }

    @Implementation
    protected static String nCreateAudioTrack(long m, String path) {
        Manager mg = EditModel.manager(m);
        Track t = mg != null ? EditModel.newAudioTrack(mg, path) : null;
        return t != null ? t.id : null;
    }

    @Implementation
    protected static String nCreateStickerTrack(long m, String path, long resource) {
        Manager mg = EditModel.manager(m);
        Track t = mg != null ? EditModel.newStickerTrack(mg, path, resource) : null;
        return t != null ? t.id : null;
    }

    @Implementation
    protected static String nCreateTextTrack(long m, double duration) {
        Manager mg = EditModel.manager(m);
        if (mg == null) return null;
        Track t = EditModel.newTrack(mg, null, 2);
        t.duration = Math.max(0, duration);
        return t.id;
    }

    @Implementation
    protected static String nCloneTrack(long m, String trackId) {
        Manager mg = EditModel.manager(m);
        Track src = mg != null ? mg.track(trackId) : null;
        return src != null ? EditModel.cloneTrack(mg, src).id : null;
    }

    @Implementation
    protected static void nDeleteTrack(long m, String trackId) {
        Manager mg = EditModel.manager(m);
        Track t = mg != null ? mg.track(trackId) : null;
        if (t != null) {
            mg.removeTrack(t);
        }
    }

    @Implementation
    protected static double nDuration(long m) {
        Manager mg = EditModel.manager(m);
        return mg != null ? mg.duration() : 0;
    }

    @Implementation
    protected static void nSetDuration(long m, double duration) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            mg.duration = Math.max(0, duration);
        }
    }

    @Implementation
    protected static double nContentMaxTime(long m, boolean includeAudio) {
        Manager mg = EditModel.manager(m);
        return mg != null ? EditModel.maxEnd(mg.groups, includeAudio) : 0;
    }

    @Implementation
    protected static void nSetBackgroundColor(long m, float r, float g, float b) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            mg.background = new float[]{r, g, b};
        }
    }

    @Implementation
    protected static String nHitTest(long m, float x, float y, int mode) {
        Manager mg = EditModel.manager(m);
        return mg != null ? EditModel.hitTest(mg, x, y, mode) : null;
    }

    @Implementation
    protected static void nSetDisplaySurface(long m, Surface surface) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            mg.surface = surface;
        }
    }

    @Implementation
    protected static void nSurfaceChanged(long m, Surface surface, int width, int height) {
        nSetDisplaySurface(m, surface);
    }

    @Implementation
    protected static void nSetPlayStateListener(long m, SXEditManager.PlayerStateListener listener) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            mg.playListener = listener;
        }
    }

    @Implementation
    protected static void nSetRenderListener(long m, SXEditManager.RenderListener listener) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            mg.renderListener = listener;
        }
    }

    @Implementation
    protected static void nStart(long m) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            EditModel.start(mg);
        }
    }

    @Implementation
    protected static void nPause(long m) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            EditModel.stopPlaying(mg);
        }
    }

    @Implementation
    protected static boolean nIsPlaying(long m) {
        Manager mg = EditModel.manager(m);
        return mg != null && mg.playing;
    }

    @Implementation
    protected static void nSeek(long m, double time) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            EditModel.seek(mg, time);
        }
    }

    @Implementation
    protected static void nUpdateCurrentFrame(long m, SXEditManager.UpdateListener listener) {
        Manager mg = EditModel.manager(m);
        if (mg != null && listener != null) {
            mg.handler.post(listener::onUpdateFinish);
        }
    }

    @Implementation
    protected static void nCaptureCurrentFrame(long m, SXEditManager.CaptureFrameListener listener) {
        Manager mg = EditModel.manager(m);
        if (mg != null && listener != null) {
            mg.handler.post(() -> listener.onCaptured(EditModel.frame(mg)));
        }
    }

    /** The stand-in draws on the caller's thread, so the action runs at once. */
    @Implementation
    protected static void nSendActionToRenderThread(long m, Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    @Implementation
    protected static void nRender(long m, String path) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            EditModel.render(mg, path);
        }
    }

    @Implementation
    protected static void nCancelRender(long m) {
        Manager mg = EditModel.manager(m);
        if (mg != null) {
            EditModel.cancelRender(mg);
        }
    }

    @Implementation
    protected static String nToJson(long m) {
        Manager mg = EditModel.manager(m);
        if (mg == null) return null;
        try {
            return EditModel.toJson(mg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
