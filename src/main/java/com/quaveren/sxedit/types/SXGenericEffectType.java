/*
 * Generic effect kinds, with a single constant so far.
 */
package com.quaveren.sxedit.types;

public enum SXGenericEffectType {
    COLOR_ADJUSTMENT
}
