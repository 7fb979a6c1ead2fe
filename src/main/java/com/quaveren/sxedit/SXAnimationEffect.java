package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;

public class SXAnimationEffect extends SXEffect {

    SXAnimationEffect(long nativeEffect, long nativeEditContext, String targetId) {
        super(nativeEffect, nativeEditContext, targetId);
    }

    @Override
    public SXEffectType getType() {
        return SXEffectType.ANIMATION;
    }
}
