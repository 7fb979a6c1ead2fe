package com.quaveren.jijian.edit.adapter;

import android.content.Context;

/**
 * Text bubbles; the first item ("无") has no picture. The item at the selected position is
 * highlighted.
 */
public class BubbleAdapter extends AnimaItemAdapter {

    public BubbleAdapter(Context context) {
        super(context);
    }
}
