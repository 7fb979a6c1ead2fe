// Stand-in for the native side of com.quaveren.sxvideoengine.SXTemplateRender (engine SXVideoSDK): "renders" by writing the output MP4.
package stubs.engine;

import android.os.Handler;
import android.os.Looper;

import com.quaveren.sxvideoengine.SXRenderListener;
import com.quaveren.sxvideoengine.SXTemplateRender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A render walks the template's frames on the main looper, FRAMES_PER_TICK every 40 ms, reporting
 * the percentage; at the end it writes an MP4 of the template's duration and output size at the
 * path given. cancel() stops it, removes the file and calls onCancel.
 */
@Implements(SXTemplateRender.class)
public class ShadowSXTemplateRender {
    static final int FRAMES_PER_TICK = 10;
    private static final Map<Long, Job> JOBS = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static class Job {
        final long template;
        final String audioPath;
        final String outputPath;
        SXRenderListener listener;
        boolean started;
        boolean cancelled;
        boolean finished;
        int frame;

        Job(long template, String audioPath, String outputPath) {
            this.template = template;
            this.audioPath = audioPath;
            this.outputPath = outputPath;
        }
    }

    @Implementation
    protected static long nCreate(long nativeTemplate, String audioPath, String outputPath) {
        long handle = TemplateModelStub.nextHandle();
        JOBS.put(handle, new Job(nativeTemplate, audioPath, outputPath));
        return handle;
    }

    @Implementation
    protected static void nStart(long nativeRender, SXRenderListener listener) {
        Job job = JOBS.get(nativeRender);
        if (job == null) return;
        synchronized (job) {
            if (job.started) return;
            job.started = true;
            job.listener = listener;
        }
        MAIN.post(() -> {
            if (listener != null) listener.onStart();
            step(job);
        });
    }

    private static void step(Job job) {
        TemplateModelStub t = TemplateModelStub.get(job.template);
        SXRenderListener listener = job.listener;
        String error = null;
        if (t == null) {
            error = "template released";
        } else if (!t.committed) {
            error = t.error != null ? t.error : "template not committed";
        } else if (t.duration <= 0 || t.width <= 0 || t.height <= 0) {
            error = "template has no duration or size";
        }
        int progress;
        boolean done;
        synchronized (job) {
            if (job.cancelled || job.finished) return;
            if (error != null) {
                job.finished = true;
            } else {
                job.frame = Math.min(t.duration, job.frame + FRAMES_PER_TICK);
            }
            progress = error != null ? 0 : job.frame * 100 / t.duration;
            done = error != null || job.frame >= t.duration;
        }
        if (error != null) {
            if (listener != null) listener.onFinish(false, error);
            return;
        }
        if (listener != null) listener.onUpdate(progress);
        synchronized (job) {
            // onUpdate may have cancelled the render.
            if (job.cancelled) return;
            if (done) job.finished = true;
        }
        if (!done) {
            MAIN.postDelayed(() -> step(job), ShadowSXTemplatePlayer.TICK_MS);
            return;
        }
        try {
            MediaFacts.writeMp4(job.outputPath, t.duration / (double) Math.max(1, t.fps), t.width, t.height);
            if (listener != null) listener.onFinish(true, job.outputPath);
        } catch (Exception e) {
            new File(job.outputPath).delete();
            if (listener != null) listener.onFinish(false, "cannot write " + job.outputPath + ": " + e.getMessage());
        }
    }

    @Implementation
    protected static void nCancel(long nativeRender) {
        Job job = JOBS.get(nativeRender);
        if (job == null) return;
        SXRenderListener listener;
        synchronized (job) {
            if (job.cancelled || job.finished) return;
            job.cancelled = true;
            listener = job.listener;
        }
        new File(job.outputPath).delete();
        if (listener != null) MAIN.post(listener::onCancel);
    }
}
