package com.quaveren.jijian.edit.adapter;

import android.content.Context;

/**
 * Ease curves of a key frame; the highlighted one is the one whose name was selected.
 */
public class EaseAdapter extends AdjustItemAdapter {

    public EaseAdapter(Context context) {
        super(context);
    }
}
