/*
 * Progress curve choices, each known by its name and ordinal.
 */
package com.quaveren.sxedit.types;

public enum SXProgressInterpolatorType {
    LINEAR, HOLD, SINE_IN, SINE_OUT, SINE_IN_OUT, ELASTIC_IN, ELASTIC_OUT, ELASTIC_IN_OUT, BOUNCE_IN, BOUNCE_OUT, BOUNCE_IN_OUT
}
