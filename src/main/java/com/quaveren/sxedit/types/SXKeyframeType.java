/*
 * Keyframe property kinds, each known by its name and ordinal.
 */
package com.quaveren.sxedit.types;

public enum SXKeyframeType {
    POSITION, SCALE, ROTATION, OPACITY
}
