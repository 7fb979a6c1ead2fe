/*
 * Filters a track's generic effects down to the colour-adjustment ones, removing every other type
 * from the list in place and returning that same list, or null when the track has none.
 */
package com.quaveren.jijian.edit.utils;

import com.quaveren.sxedit.SXGenericEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.types.SXGenericEffectType;

import java.util.Iterator;
import java.util.List;

public class ColorAdjustmentUtil {

    public static List<SXGenericEffect> getColorAdjustEffects(SXMediaTrack track) {
        List<SXGenericEffect> genericEffects = track.getGenericEffects();
        if (genericEffects != null) {
            Iterator<SXGenericEffect> iterator = genericEffects.iterator();
            while (iterator.hasNext()) {
                SXGenericEffect effect = iterator.next();
                if (effect.getGenericEffectType() != SXGenericEffectType.COLOR_ADJUSTMENT) {
                    // Removal goes through the iterator so the loop can shrink the list without a
                    // ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }

        return genericEffects;
    }
}
