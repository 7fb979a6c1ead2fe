/*
 * Effect wrapper that passes its handles to SXEffect and always reports TRACK_ANIMATION as its
 * type.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;

public class SXTrackAnimationEffect extends SXEffect {

    SXTrackAnimationEffect(long nativeEffect, long nativeEditContext, String targetId) {
        super(nativeEffect, nativeEditContext, targetId);
    }

    @Override
    public SXEffectType getType() {
        return SXEffectType.TRACK_ANIMATION;
    }
}
