// Stand-in for the native side of com.quaveren.sxedit.SXFilterEffect (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXFilterEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.engine.EditModel.Effect;

@Implements(SXFilterEffect.class)
public class ShadowSXFilterEffect {

    @Implementation
    protected static float nAlpha(long e) {
        Effect x = EditModel.effect(e);
        return x != null ? x.alpha : 0;
    }

    @Implementation
    protected static void nSetAlpha(long e, float alpha) {
        Effect x = EditModel.effect(e);
        if (x != null) x.alpha = Math.max(0, Math.min(1, alpha));
    }
}
