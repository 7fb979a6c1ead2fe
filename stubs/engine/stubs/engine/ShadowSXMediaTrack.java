// Stand-in for the native side of com.quaveren.sxedit.SXMediaTrack (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXMediaTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import stubs.engine.EditModel.Effect;
import stubs.engine.EditModel.Resource;
import stubs.engine.EditModel.Track;

@Implements(SXMediaTrack.class)
public class ShadowSXMediaTrack {

    @Implementation
    protected static long nResource(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? EditModel.handleOf(t.resource) : 0;
    }

    /** The new source keeps the track's timing; a shorter video shortens the track. */
    @Implementation
    protected static void nReplaceResource(long m, int o, String id, long resource) {
        Track t = EditModel.track(m, id);
        Resource r = EditModel.RESOURCES.get(resource);
        if (t != null && r != null) {
            t.resource = r;
            t.setDuration(t.duration);
        }
    }

    @Implementation
    protected static boolean nIsStaticImage(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null && t.resource != null && t.resource.compositeId == null
                && t.resource.fileType() == MediaFacts.IMAGE;
    }

    @Implementation
    protected static void nFitToComposite(long m, int o, String id, boolean fill, int margin) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            EditModel.fit(EditModel.manager(m), t, fill, margin);
        }
    }

    /**
     * The curve's points (x progress 0..1, y speed) give the mean speed over the track, which the
     * track then plays at.
     */
    @Implementation
    protected static void nSetSpeedByCurve(long m, int o, String id, float[] curve, int mode) {
        Track t = EditModel.track(m, id);
        if (t == null || curve == null) return;
        List<float[]> points = new ArrayList<>();
        for (int i = 0; i < curve.length; ) {
            int op = (int) curve[i];
            if (op == 0 || op == 1) {
                if (op == 0) {
                    points.clear(); // callers reuse one SXShape: the last curve drawn into it counts
                }
                points.add(new float[]{curve[i + 1], curve[i + 2]});
                i += 3;
            } else if (op == 2) {
                i += 1;
            } else {
                i += op == 3 ? 5 : 4;
            }
        }
        if (points.size() < 2) return;
        double area = 0;
        for (int i = 1; i < points.size(); i++) {
            float[] a = points.get(i - 1), b = points.get(i);
            area += (b[0] - a[0]) * (a[1] + b[1]) / 2;
        }
        double span = points.get(points.size() - 1)[0] - points.get(0)[0];
        double mean = span > 0 ? area / span : 0;
        if (mean > 0) {
            t.setSpeed(mean);
        }
    }

    @Implementation
    protected static int nBlendMode(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? t.blendMode : 0;
    }

    @Implementation
    protected static void nSetBlendMode(long m, int o, String id, int mode) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.blendMode = mode;
        }
    }

    @Implementation
    protected static void nSetMaskShape(long m, int o, String id, float[] shape) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.mask = shape != null ? shape.clone() : null;
        }
    }

    @Implementation
    protected static float[] nMaskShape(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null && t.mask != null ? t.mask.clone() : null;
    }

    /** The track shows the area from then on: its content is the area, at the area's size. */
    @Implementation
    protected static void nSetCrop(long m, int o, String id, int width, int height, float[] matrix) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.crop = new int[]{width, height};
            t.cropMatrix = matrix.clone();
        }
    }

    @Implementation
    protected static boolean nIsInverseMask(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null && t.inverseMask;
    }

    @Implementation
    protected static void nSetInverseMask(long m, int o, String id, boolean inverse) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.inverseMask = inverse;
        }
    }

    @Implementation
    protected static void nSetTransition(long m, int o, String id, String path, double duration) {
        Track t = EditModel.track(m, id);
        if (t == null) return;
        if (path == null) {
            t.transition = null;
            t.transitionDuration = 0;
        } else {
            t.transition = EditModel.newResource(path, 0);
            t.transitionDuration = Math.max(0, duration);
        }
    }

    @Implementation
    protected static long nTransitionResource(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? EditModel.handleOf(t.transition) : 0;
    }

    @Implementation
    protected static double nTransitionDuration(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? t.transitionDuration : 0;
    }

    @Implementation
    protected static void nSetTransitionDuration(long m, int o, String id, double duration) {
        Track t = EditModel.track(m, id);
        if (t != null && t.transition != null) {
            t.transitionDuration = Math.max(0, duration);
        }
    }

    @Implementation
    protected static long nAddGenericEffect(long m, int o, String id, int genericType, double duration, int index) {
        Track t = EditModel.track(m, id);
        if (t == null) return 0;
        Effect e = new Effect();
        e.handle = EditModel.nextHandle();
        e.id = EditModel.newId();
        e.type = 1; // SXEffectType.GENERIC_EFFECT
        e.genericType = genericType;
        e.track = t;
        e.duration = duration;
        EditModel.EFFECTS.put(e.handle, e);
        ShadowSXRenderTrack.insert(t, e, index);
        return e.handle;
    }
}
