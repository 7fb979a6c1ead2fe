// Stand-in for the native side of com.quaveren.sxedit.SXTextAnimationEffect (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXTextAnimationEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SXTextAnimationEffect.class)
public class ShadowSXTextAnimationEffect {

    @Implementation
    protected static boolean nSetTextAnimationResource(long e, long resource) {
        return ShadowSXEffect.nSetResource(e, resource);
    }

    @Implementation
    protected static long nTextAnimationResource(long e) {
        return ShadowSXEffect.nResource(e);
    }
}
