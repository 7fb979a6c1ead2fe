/*
 * Sticker track that manages its track-animation effects through native calls keyed by manager
 * handle, owner code and track id, with TRACK_ANIMATION's ordinal as the effect kind.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;

import java.util.ArrayList;
import java.util.List;

public class SXStickerTrack extends SXRenderTrack {

    SXStickerTrack(long nativeEditContext, String trackId, SXTrack.SXTrackOwnerType ownType) {
        super(nativeEditContext, trackId, ownType);
        // 1 is the code that SXTrack.create maps to this class.
        mTrackType = 1;
    }

    public SXTrackAnimationEffect addTrackAnimation(String path, int duration, int index) {
        long e = nAddEffect(mNativeManager, mOwnType.value, mTrackID, SXEffectType.TRACK_ANIMATION.ordinal(), path, duration, index);
        // A 0 handle from native code means nothing was added and is returned as null.
        return e != 0 ? new SXTrackAnimationEffect(e, mNativeManager, mTrackID) : null;
    }

    public void removeTrackAnimation(String effectId) {
        nRemoveEffect(mNativeManager, mOwnType.value, mTrackID, SXEffectType.TRACK_ANIMATION.ordinal(), effectId);
    }

    public List<SXTrackAnimationEffect> getTrackAnimations() {
        List<SXTrackAnimationEffect> list = new ArrayList<>();
        for (long e : nEffects(mNativeManager, mOwnType.value, mTrackID, SXEffectType.TRACK_ANIMATION.ordinal())) {
            list.add(new SXTrackAnimationEffect(e, mNativeManager, mTrackID));
        }
        return list;
    }
}
