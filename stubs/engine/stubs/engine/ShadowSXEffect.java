// Stand-in for the native side of com.quaveren.sxedit.SXEffect (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.engine.EditModel.Effect;
import stubs.engine.EditModel.Resource;

@Implements(SXEffect.class)
public class ShadowSXEffect {

    @Implementation
    protected static String nEffectId(long e) {
        Effect x = EditModel.effect(e);
        return x != null ? x.id : null;
    }

    @Implementation
    protected static double nStartTime(long e) {
        Effect x = EditModel.effect(e);
        return x != null ? x.start : 0;
    }

    @Implementation
    protected static void nSetStartTime(long e, double start) {
        Effect x = EditModel.effect(e);
        if (x != null) x.start = start;
    }

    @Implementation
    protected static double nDuration(long e) {
        Effect x = EditModel.effect(e);
        return x != null ? x.duration : 0;
    }

    @Implementation
    protected static void nSetDuration(long e, double duration) {
        Effect x = EditModel.effect(e);
        if (x != null) x.duration = Math.max(0, duration);
    }

    @Implementation
    protected static void nSetDurationOfOneCycle(long e, double duration) {
        Effect x = EditModel.effect(e);
        if (x != null) x.cycle = Math.max(0, duration);
    }

    @Implementation
    protected static int nFollowType(long e) {
        Effect x = EditModel.effect(e);
        return x != null ? x.follow : 0;
    }

    @Implementation
    protected static void nSetFollowType(long e, int follow) {
        Effect x = EditModel.effect(e);
        if (x != null) x.follow = follow;
    }

    @Implementation
    protected static boolean nSetResource(long e, long resource) {
        Effect x = EditModel.effect(e);
        Resource r = EditModel.RESOURCES.get(resource);
        if (x == null || r == null) return false;
        x.resource = r;
        return true;
    }

    @Implementation
    protected static long nResource(long e) {
        Effect x = EditModel.effect(e);
        return x != null ? EditModel.handleOf(x.resource) : 0;
    }
}
