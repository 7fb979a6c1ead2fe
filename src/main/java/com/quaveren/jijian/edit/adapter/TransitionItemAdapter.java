package com.quaveren.jijian.edit.adapter;

import android.content.Context;

/**
 * Transitions of one category; the item at the selected position is highlighted.
 */
public class TransitionItemAdapter extends AnimaItemAdapter {

    public TransitionItemAdapter(Context context) {
        super(context);
    }
}
