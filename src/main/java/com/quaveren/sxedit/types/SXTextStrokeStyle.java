/*
 * Text stroke styles, with a single constant so far.
 */
package com.quaveren.sxedit.types;

public enum SXTextStrokeStyle {
    FillOverStroke
}
