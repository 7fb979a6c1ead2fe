/*
 * Horizontal text alignment choices, identified by name and ordinal.
 */
package com.quaveren.sxedit.types;

public enum SXTextAlignmentType {
    LEFT, CENTER, RIGHT
}
