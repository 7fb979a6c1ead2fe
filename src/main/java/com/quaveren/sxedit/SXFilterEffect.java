/*
 * Filter effect: reports FILTER as its type and adds the filter strength, read and written on the
 * native handle held by SXEffect with no range check here.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;

public class SXFilterEffect extends SXEffect {

    SXFilterEffect(long nativeEffect, long nativeEditContext, String targetId) {
        super(nativeEffect, nativeEditContext, targetId);
    }

    @Override
    public SXEffectType getType() {
        return SXEffectType.FILTER;
    }

    /** strength of the filter, 0..1 */
    public float getAlpha() {
        return nAlpha(mNativeEffect);
    }

    public void setAlpha(float alpha) {
        nSetAlpha(mNativeEffect, alpha);
    }

    private static native float nAlpha(long nativeEffect);
    private static native void nSetAlpha(long nativeEffect, float alpha);
}
