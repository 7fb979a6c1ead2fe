// Stand-in for the native side of com.quaveren.sxvideoengine.SXTemplatePlayer (engine SXVideoSDK): plays by advancing frames on the main looper.
package stubs.engine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.quaveren.sxvideoengine.SXTemplatePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Playback time is the looper clock (SystemClock.uptimeMillis): every 40 ms the position becomes
 * start frame + elapsed * fps, and onProgressChanged reports it; at the template's duration play
 * stops and onFinish follows. Camera templates play on without end. Every listener runs on the
 * main looper.
 */
@Implements(SXTemplatePlayer.class)
public class ShadowSXTemplatePlayer {
    static final long TICK_MS = 40;
    private static final Map<Long, Player> PLAYERS = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static class Player {
        final long template;
        SXTemplatePlayer.PlayStateListener listener;
        boolean playing;
        int frame;
        int baseFrame;
        long baseTime;
        int generation;
        String audioPath;
        boolean recording;
        boolean recordAudio;
        String recordPath;
        long recordStart;
        Bitmap lastFrame;

        Player(long template) {
            this.template = template;
        }

        TemplateModelStub model() {
            return TemplateModelStub.get(template);
        }

        /** The position now, without the end limit applied. */
        int position() {
            if (!playing) return frame;
            TemplateModelStub t = model();
            int fps = t != null ? t.fps : 25;
            return baseFrame + (int) ((SystemClock.uptimeMillis() - baseTime) * fps / 1000);
        }

        void rebase(int newFrame) {
            frame = newFrame;
            baseFrame = newFrame;
            baseTime = SystemClock.uptimeMillis();
        }
    }

    private static void report(Player p, int frame, boolean finished) {
        SXTemplatePlayer.PlayStateListener listener;
        synchronized (p) {
            listener = p.listener;
        }
        if (listener != null) {
            listener.onProgressChanged(frame);
            if (finished) listener.onFinish();
        }
    }

    private static void postReport(Player p, int frame) {
        MAIN.post(() -> report(p, frame, false));
    }

    private static void tick(Player p, int generation) {
        int frame;
        boolean finished = false;
        synchronized (p) {
            if (!p.playing || p.generation != generation) return;
            TemplateModelStub t = p.model();
            frame = p.position();
            if (t == null) {
                p.playing = false;
                return;
            }
            if (!t.live && frame >= t.duration) {
                frame = t.duration;
                p.frame = frame;
                p.playing = false;
                finished = true;
            } else {
                p.frame = frame;
            }
        }
        report(p, frame, finished);
        if (!finished) {
            MAIN.postDelayed(() -> tick(p, generation), TICK_MS);
        }
    }

    @Implementation
    protected static long nCreate(long nativeTemplate, Surface surface) {
        long handle = TemplateModelStub.nextHandle();
        PLAYERS.put(handle, new Player(nativeTemplate));
        return handle;
    }

    @Implementation
    protected static void nSetPlayStateListener(long nativePlayer, SXTemplatePlayer.PlayStateListener listener) {
        Player p = PLAYERS.get(nativePlayer);
        if (p != null) {
            synchronized (p) {
                p.listener = listener;
            }
        }
    }

    @Implementation
    protected static void nRelease(long nativePlayer) {
        Player p = PLAYERS.remove(nativePlayer);
        if (p != null) {
            synchronized (p) {
                p.playing = false;
                p.recording = false;
                p.generation++;
            }
        }
    }

    @Implementation
    protected static void nStart(long nativePlayer) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return;
        int generation;
        synchronized (p) {
            if (p.playing) return;
            TemplateModelStub t = p.model();
            if (t != null && !t.live && p.frame >= t.duration) {
                p.frame = 0;
            }
            p.rebase(p.frame);
            p.playing = true;
            generation = ++p.generation;
        }
        MAIN.post(() -> tick(p, generation));
    }

    @Implementation
    protected static void nPause(long nativePlayer) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return;
        synchronized (p) {
            if (!p.playing) return;
            TemplateModelStub t = p.model();
            int frame = p.position();
            p.frame = t != null && !t.live ? Math.min(frame, t.duration) : frame;
            p.playing = false;
            p.generation++;
        }
    }

    @Implementation
    protected static void nStop(long nativePlayer) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return;
        synchronized (p) {
            p.playing = false;
            p.recording = false;
            p.frame = 0;
            p.generation++;
        }
    }

    @Implementation
    protected static void nSeek(long nativePlayer, int frame) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return;
        int target;
        synchronized (p) {
            TemplateModelStub t = p.model();
            target = Math.max(0, t != null && !t.live ? Math.min(frame, t.duration) : frame);
            p.rebase(target);
        }
        postReport(p, target);
    }

    @Implementation
    protected static boolean nIsPlaying(long nativePlayer) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return false;
        synchronized (p) {
            return p.playing;
        }
    }

    /** The new music plays from the start, so the position goes back to frame 0. */
    @Implementation
    protected static void nReplaceAudio(long nativePlayer, String audioPath) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return;
        synchronized (p) {
            p.audioPath = audioPath;
            p.rebase(0);
        }
        postReport(p, 0);
    }

    @Implementation
    protected static void nUpdateCurrentFrame(long nativePlayer, boolean sync) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return;
        TemplateModelStub t = p.model();
        if (t == null) return;
        Bitmap bitmap = t.drawFrame(p.position());
        synchronized (p) {
            p.lastFrame = bitmap;
        }
    }

    @Implementation
    protected static void nCaptureFrame(long nativePlayer, SXTemplatePlayer.OnFrameCapturedListener listener) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null || listener == null) return;
        TemplateModelStub t = p.model();
        if (t == null) return;
        Bitmap bitmap = t.drawFrame(p.position());
        MAIN.post(() -> listener.onFrameCaptured(bitmap));
    }

    @Implementation
    protected static void nStartRecord(long nativePlayer, String path, boolean withAudio) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return;
        synchronized (p) {
            p.recording = true;
            p.recordAudio = withAudio;
            p.recordPath = path;
            p.recordStart = SystemClock.uptimeMillis();
        }
    }

    /** Writes an MP4 as long as the recording ran (looper time) at the template's size. */
    @Implementation
    protected static void nStopRecord(long nativePlayer, SXTemplatePlayer.OnRecordFinishListener listener) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return;
        String path;
        long ms;
        synchronized (p) {
            if (!p.recording) {
                if (listener != null) MAIN.post(() -> listener.onRecordFinish(false, -1, "not recording"));
                return;
            }
            p.recording = false;
            path = p.recordPath;
            ms = SystemClock.uptimeMillis() - p.recordStart;
        }
        TemplateModelStub t = p.model();
        boolean ok;
        String message;
        try {
            MediaFacts.writeMp4(path, ms / 1000.0, t != null ? t.width : 0, t != null ? t.height : 0);
            ok = true;
            message = path;
        } catch (Exception e) {
            ok = false;
            message = "record failed: " + e.getMessage();
        }
        if (listener != null) {
            boolean success = ok;
            String text = message;
            MAIN.post(() -> listener.onRecordFinish(success, success ? 0 : -2, text));
        }
    }

    @Implementation
    protected static boolean nIsRecording(long nativePlayer) {
        Player p = PLAYERS.get(nativePlayer);
        if (p == null) return false;
        synchronized (p) {
            return p.recording;
        }
    }
}
