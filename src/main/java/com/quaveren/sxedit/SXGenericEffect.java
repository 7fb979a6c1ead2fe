/*
 * Generic effect whose settings are float attributes looked up by name on the native handle held
 * by SXEffect; its kind comes from the engine as an SXGenericEffectType ordinal.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;
import com.quaveren.sxedit.types.SXGenericEffectType;

/**
 * An effect driven by named float attributes (colour adjustment: ColorAdjustmentAttrs names).
 */
public class SXGenericEffect extends SXEffect {

    public enum ColorAdjustmentAttrs {
        BRIGHTNESS("brightness"), CONTRAST("contrast"), SATURATION("saturation"), EXPOSURE("exposure"),
        HIGHLIGHT("highlight"), SHADOW("shadow"), SHARPEN("sharpen"), HUE("hue");

        /**
         * The string to pass to getAttributeFloat and setAttribute, e.g.
         * setAttribute(BRIGHTNESS.name, value).
         */
        public final String name;

        ColorAdjustmentAttrs(String name) {
            this.name = name;
        }
    }

    SXGenericEffect(long nativeEffect, long nativeEditContext, String targetId) {
        super(nativeEffect, nativeEditContext, targetId);
    }

    @Override
    public SXEffectType getType() {
        return SXEffectType.GENERIC_EFFECT;
    }

    public SXGenericEffectType getGenericEffectType() {
        // The engine integer indexes values(), so SXGenericEffectType must keep the engine's
        // order, the same ordinal used when addGenericEffect creates the effect.
        return SXGenericEffectType.values()[nGenericEffectType(mNativeEffect)];
    }

    public float getAttributeFloat(String name) {
        return nAttributeFloat(mNativeEffect, name);
    }

    public void setAttribute(String name, float value) {
        nSetAttribute(mNativeEffect, name, value);
    }

    public void resetAttributes() {
        // Reset happens natively; nothing is cached here to clear.
        nResetAttributes(mNativeEffect);
    }

    private static native int nGenericEffectType(long nativeEffect);
    private static native float nAttributeFloat(long nativeEffect, String name);
    private static native void nSetAttribute(long nativeEffect, String name, float value);
    private static native void nResetAttributes(long nativeEffect);
}
