/*
 * Effect wrapper that passes its native handles to SXEffect and always reports VIDEO_EFFECT as its
 * type.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;

public class SXVideoEffect extends SXEffect {

    SXVideoEffect(long nativeEffect, long nativeEditContext, String targetId) {
        super(nativeEffect, nativeEditContext, targetId);
    }

    @Override
    public SXEffectType getType() {
        return SXEffectType.VIDEO_EFFECT;
    }
}
