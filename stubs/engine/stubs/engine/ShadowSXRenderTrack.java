// Stand-in for the native side of com.quaveren.sxedit.SXRenderTrack (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXRenderTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.engine.EditModel.Effect;
import stubs.engine.EditModel.Track;

/**
 * Transforms, keyframes (per type: time in ms -> {vec2 1/0, x, y, interpolator}) and the effects
 * of a track.
 */
@Implements(SXRenderTrack.class)
public class ShadowSXRenderTrack {
    // SXResourceType values of the resource an effect of each SXEffectType ordinal loads
    private static final int[] EFFECT_RESOURCE_TYPE = {1, 0, 5, 4, 4, 3};

    @Implementation
    protected static float[] nPosition(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? new float[]{t.x, t.y} : new float[2];
    }

    @Implementation
    protected static void nSetPosition(long m, int o, String id, float x, float y) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.x = x;
            t.y = y;
        }
    }

    @Implementation
    protected static float[] nScale(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? new float[]{t.scaleX, t.scaleY} : new float[]{1, 1};
    }

    @Implementation
    protected static void nSetScale(long m, int o, String id, float sx, float sy) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.scaleX = sx;
            t.scaleY = sy;
        }
    }

    @Implementation
    protected static float nRotation(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? t.rotation : 0;
    }

    @Implementation
    protected static void nSetRotation(long m, int o, String id, float rotation) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.rotation = rotation;
        }
    }

    @Implementation
    protected static float nOpacity(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? t.opacity : 1;
    }

    @Implementation
    protected static void nSetOpacity(long m, int o, String id, float opacity) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.opacity = Math.max(0, Math.min(1, opacity));
        }
    }

    @Implementation
    protected static float[] nTransform(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? EditModel.transformValues(t) : new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    @Implementation
    protected static boolean nIsHorizontalFlip(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null && t.hFlip;
    }

    @Implementation
    protected static void nSetHorizontalFlip(long m, int o, String id, boolean flip) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.hFlip = flip;
        }
    }

    @Implementation
    protected static boolean nIsVerticalFlip(long m, int o, String id) {
        Track t = EditModel.track(m, id);
        return t != null && t.vFlip;
    }

    @Implementation
    protected static void nSetVerticalFlip(long m, int o, String id, boolean flip) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            t.vFlip = flip;
        }
    }

    @Implementation
    protected static void nAddKeyframe(long m, int o, String id, int type, long time, boolean vec2, float x, float y, int interpolator) {
        Track t = EditModel.track(m, id);
        if (t != null && type >= 0 && type < t.keyframes.length) {
            t.keyframes[type].put(time, new float[]{vec2 ? 1 : 0, x, y, interpolator});
        }
    }

    @Implementation
    protected static void nRemoveKeyframe(long m, int o, String id, int type, long time) {
        Track t = EditModel.track(m, id);
        if (t != null && type >= 0 && type < t.keyframes.length) {
            t.keyframes[type].remove(time);
        }
    }

    @Implementation
    protected static void nClearKeyframes(long m, int o, String id, int type) {
        Track t = EditModel.track(m, id);
        if (t != null && type >= 0 && type < t.keyframes.length) {
            t.keyframes[type].clear();
        }
    }

    @Implementation
    protected static int nKeyframeSize(long m, int o, String id, int type) {
        Track t = EditModel.track(m, id);
        return t != null && type >= 0 && type < t.keyframes.length ? t.keyframes[type].size() : 0;
    }

    @Implementation
    protected static double[] nKeyframes(long m, int o, String id, int type) {
        Track t = EditModel.track(m, id);
        if (t == null || type < 0 || type >= t.keyframes.length) return null;
        double[] out = new double[t.keyframes[type].size() * 5];
        int i = 0;
        for (Map.Entry<Long, float[]> e : t.keyframes[type].entrySet()) {
            out[i++] = e.getKey();
            for (float v : e.getValue()) {
                out[i++] = v;
            }
        }
        return out;
    }

    @Implementation
    protected static long nAddEffect(long m, int o, String id, int effectType, String path, double duration, int index) {
        Track t = EditModel.track(m, id);
        if (t == null) return 0;
        Effect e = new Effect();
        e.handle = EditModel.nextHandle();
        e.id = EditModel.newId();
        e.type = effectType;
        e.track = t;
        e.duration = duration;
        if (path != null) {
            e.resource = EditModel.newResource(path, EFFECT_RESOURCE_TYPE[effectType]);
        }
        EditModel.EFFECTS.put(e.handle, e);
        insert(t, e, index);
        return e.handle;
    }

    static void insert(Track t, Effect e, int index) {
        // index counts among the effects of the same type
        int seen = 0;
        for (int i = 0; i < t.effects.size(); i++) {
            if (t.effects.get(i).type == e.type && seen++ == index) {
                t.effects.add(i, e);
                return;
            }
        }
        t.effects.add(e);
    }

    @Implementation
    protected static long nAddEffectByCopy(long m, int o, String id, long nativeEffect, int index) {
        Track t = EditModel.track(m, id);
        Effect src = EditModel.effect(nativeEffect);
        if (t == null || src == null) return 0;
        Effect e = src.copy(t);
        insert(t, e, index);
        return e.handle;
    }

    @Implementation
    protected static void nRemoveEffect(long m, int o, String id, int effectType, String effectId) {
        Track t = EditModel.track(m, id);
        if (t == null || effectId == null) return;
        for (Effect e : new ArrayList<>(t.effects)) {
            if (e.type == effectType && effectId.equals(e.id)) {
                t.effects.remove(e);
                EditModel.EFFECTS.remove(e.handle);
            }
        }
    }

    @Implementation
    protected static long[] nEffects(long m, int o, String id, int effectType) {
        Track t = EditModel.track(m, id);
        List<Long> list = new ArrayList<>();
        if (t != null) {
            for (Effect e : t.effects) {
                if (e.type == effectType) {
                    list.add(e.handle);
                }
            }
        }
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
