/*
 * Text layout direction choices, identified by name and ordinal.
 */
package com.quaveren.sxedit.types;

public enum SXTextDirectionType {
    HORIZONTAL, VERTICAL
}
