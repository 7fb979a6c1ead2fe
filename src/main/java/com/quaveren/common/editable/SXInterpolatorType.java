package com.quaveren.common.editable;

/**
 * Interpolator of a template keyframe; the engine fills it in, no constant is named by the code.
 */
public enum SXInterpolatorType {
}
