/*
 * Immutable, serializable int width and height; SXTrack.getTrackSize builds one from a two-element
 * native array.
 */
package com.quaveren.sxedit.util;

import java.io.Serializable;

public class Size implements Serializable {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
