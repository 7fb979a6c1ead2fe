/*
 * Effect subclass whose type is always TEXT_ANIMATION. It sets and reads the resource attached to
 * the native effect.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;

public class SXTextAnimationEffect extends SXEffect {

    public SXTextAnimationEffect(long nativeEffect, long nativeEditContext,
                                 String targetId)
    {
        super(nativeEffect, nativeEditContext, targetId);
    }

    @Override
    public SXEffectType getType()
    {
        return SXEffectType.TEXT_ANIMATION;
    }

    public boolean setResource(SXResource resource)
    {
        // Returns false without a native call when the effect handle is zero or the resource is
        // not valid. A null resource throws NullPointerException.
        if (getNativeEffect() != 0 && resource.isValid())
        {
            return nSetTextAnimationResource(mNativeEffect, resource.getNativeResource());
        }
        return false;
    }

    public SXResource getResource(){
        if (getNativeEffect() != 0 )
        {
            long res = nTextAnimationResource(mNativeEffect);
            // Any nonzero native handle is wrapped (a handle can be negative). Zero gives null.
            if(res != 0){
                // This wrapper does not own the handle, so its destroy frees nothing.
                return new SXResource(res);
            }
        }
        return null;
    }

    private static native boolean nSetTextAnimationResource(long nativeEffect, long resource);
    private static native long nTextAnimationResource(long nativeEffect);
}
