package com.quaveren.sxedit;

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

    private void add(int op, float... args) {
        mCommands.add((float) op);
        for (float a : args) {
            mCommands.add(a);
        }
    }

    float[] getCommands() {
        float[] out = new float[mCommands.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = mCommands.get(i);
        }
        return out;
    }
}
