/*
 * A fixed set of blend modes, each known by its name and ordinal.
 */
package com.quaveren.sxedit.types;

public enum SXBlendMode {
    NORMAL, LIGHTEN, DARKEN, MULTIPLY, AVERAGE, ADD, SUBTRACT, DIFFERENCE, SCREEN, OVERLAY
}
