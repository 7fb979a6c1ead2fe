/*
 * A mutable, serializable pair of float coordinates with public x and y fields.
 */
package com.quaveren.sxedit.util;

import java.io.Serializable;

public class PointF implements Serializable {
    public float x;
    public float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
