/*
 * Records a shape as one flat list of floats, each opcode stored as a float and followed by its
 * arguments, and replays that list into a new SXShape through a Matrix or into an Android Path.
 * The builder methods append through add, while transform and getPath walk the array from
 * getCommands and advance by each opcode's own width, so the widths read must match the widths
 * written.
 */
package com.quaveren.sxedit;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A path (mask outline or speed curve) handed to the engine as a flat command list:
 * MOVE x y, LINE x y, CLOSE, RECT x y w h, CIRCLE cx cy r.
 */
public class SXShape {
    static final int MOVE = 0, LINE = 1, CLOSE = 2, RECT = 3, CIRCLE = 4;
    private final List<Float> mCommands = new ArrayList<>();

    public SXShape() {
    }

    /**
     * Copies each float in order, so the array must already follow the opcode layout.
     */
    SXShape(float[] commands) {
        for (float c : commands) {
            mCommands.add(c);
        }
    }

    public void moveTo(float x, float y) {
        add(MOVE, x, y);
    }

    public void lineTo(float x, float y) {
        add(LINE, x, y);
    }

    public void closePath() {
        add(CLOSE);
    }

    public void rect(float x, float y, float w, float h) {
        add(RECT, x, y, w, h);
    }

    public void circle(float cx, float cy, float r) {
        add(CIRCLE, cx, cy, r);
    }

    /**
     * The shape carried through the matrix: points are mapped, a rectangle becomes its four
     * mapped corners, a circle keeps its mapped centre with the radius scaled.
     */
    public SXShape transform(Matrix matrix) {
        SXShape out = new SXShape();
        float[] c = getCommands();
        // i advances by the width of the opcode just read, not by a fixed step.
        for (int i = 0; i < c.length; ) {
            int op = (int) c[i];
            if (op == CLOSE) {
                out.closePath();
                i += 1;
            } else if (op == RECT) {
                // Example: rect(10, 20, 30, 40) gives l 10, t 20, r 40, b 60, so the corners run
                // (10,20), (40,20), (40,60), (10,60) before mapping.
                float l = c[i + 1], t = c[i + 2], r = l + c[i + 3], b = t + c[i + 4];
                float[] p = {l, t, r, t, r, b, l, b};
                matrix.mapPoints(p);
                out.moveTo(p[0], p[1]);
                out.lineTo(p[2], p[3]);
                out.lineTo(p[4], p[5]);
                out.lineTo(p[6], p[7]);
                out.closePath();
                i += 5;
            } else {
                // MOVE, LINE and CIRCLE each start with one point, which is mapped here.
                float[] p = {c[i + 1], c[i + 2]};
                matrix.mapPoints(p);
                if (op == CIRCLE) {
                    // Only one radius is kept, so the output stays a circle even under a
                    // non-uniform scale.
                    out.circle(p[0], p[1], matrix.mapRadius(c[i + 3]));
                    i += 4;
                } else {
                    // Keeps the original opcode, so MOVE stays MOVE and LINE stays LINE.
                    out.add(op, p);
                    i += 3;
                }
            }
        }
        return out;
    }

    public Path getPath() {
        Path path = new Path();
        float[] c = getCommands();
        for (int i = 0; i < c.length; ) {
            switch ((int) c[i]) {
                case MOVE:
                    path.moveTo(c[i + 1], c[i + 2]);
                    i += 3;
                    break;
                case LINE:
                    path.lineTo(c[i + 1], c[i + 2]);
                    i += 3;
                    break;
                case RECT:
                    path.addRect(c[i + 1], c[i + 2], c[i + 1] + c[i + 3], c[i + 2] + c[i + 4], Path.Direction.CW);
                    i += 5;
                    break;
                case CIRCLE:
                    path.addCircle(c[i + 1], c[i + 2], c[i + 3], Path.Direction.CW);
                    i += 4;
                    break;
                // CLOSE and any unrecognised opcode close the contour and advance by one.
                default:
                    path.close();
                    i += 1;
            }
        }
        return path;
    }

    /**
     * Example: moveTo(1, 2) then closePath() leaves 0, 1, 2, 2 in the list.
     */
    private void add(int op, float... args) {
        mCommands.add((float) op);
        for (float a : args) {
            mCommands.add(a);
        }
    }

    /**
     * Builds a new array on each call, so callers can change it without touching this shape.
     */
    float[] getCommands() {
        float[] out = new float[mCommands.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = mCommands.get(i);
        }
        return out;
    }
}
