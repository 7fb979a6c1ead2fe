/*
 * Effect kinds; SXStickerTrack sends the ordinal to native code, so order matters.
 */
package com.quaveren.sxedit.types;

public enum SXEffectType {
    FILTER, GENERIC_EFFECT, VIDEO_EFFECT, ANIMATION, TRACK_ANIMATION, TEXT_ANIMATION
}
