/*
 * Gives the slider range, as a two-element {min, max} array, for each colour-adjustment attribute.
 */
package com.quaveren.jijian.edit.utils;

import com.quaveren.sxedit.SXGenericEffect;

public class EffectUtils {
    public static float[] getValueRangeForColorSetting(SXGenericEffect.ColorAdjustmentAttrs attrs) {
        float[] ret = new float[2];
        switch (attrs) {
            case BRIGHTNESS:
            case HIGHLIGHT:
            case SHADOW:
            case HUE: {
                ret[0] = 0;
                ret[1] = 1;
                break;
            }
            case CONTRAST:
            case SATURATION:
            case SHARPEN:
            case EXPOSURE: {
                // Contrast, saturation, sharpen and exposure are centred on zero, e.g. CONTRAST
                // gives {-1, 1}; any attribute matched by neither group keeps {0, 0}.
                ret[0] = -1;
                ret[1] = 1;
                break;
            }
        }
        return ret;
    }
}
