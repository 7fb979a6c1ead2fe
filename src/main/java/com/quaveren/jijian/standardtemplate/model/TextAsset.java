package com.quaveren.jijian.standardtemplate.model;

import android.graphics.Typeface;

/**
 * A replaceable text: content, font and fill/stroke look.
 */
public interface TextAsset {
    String getText();

    /**
     * isManual false passes the text on to linked texts; true (the linked updates themselves) does not.
     */
    void setText(String text, boolean isManual);

    int getMax();

    void setTypeface(Typeface typeface);

    void setTextColor(int color);

    void setStrokeColor(int color);

    void setStrokeWidth(int width);
}
