// Stand-in for the native side of com.quaveren.sxedit.SXGenericEffect (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXGenericEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.engine.EditModel.Effect;

/** Attributes not set read as 0 (no adjustment). */
@Implements(SXGenericEffect.class)
public class ShadowSXGenericEffect {

    @Implementation
    protected static int nGenericEffectType(long e) {
        Effect x = EditModel.effect(e);
        return x != null ? x.genericType : 0;
    }

    @Implementation
    protected static float nAttributeFloat(long e, String name) {
        Effect x = EditModel.effect(e);
        Float v = x != null ? x.attributes.get(name) : null;
        return v != null ? v : 0;
    }

    @Implementation
    protected static void nSetAttribute(long e, String name, float value) {
        Effect x = EditModel.effect(e);
        if (x != null && name != null) x.attributes.put(name, value);
    }

    @Implementation
    protected static void nResetAttributes(long e) {
        Effect x = EditModel.effect(e);
        if (x != null) x.attributes.clear();
    }
}
