/*
 * A compound view that inflates layout_edit_text and exposes its EditText and TextView through
 * getters, so callers set text, hints and listeners on them directly.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaveren.jijian.R;

public class EditTextLayout extends FrameLayout {
    private EditText editText;
    private TextView textView;

    public EditTextLayout(Context context) {
        this(context, null);
    }

    public EditTextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_edit_text, this, true);
        editText = findViewById(R.id.et);
        textView = findViewById(R.id.tv);
    }

    /**
     * Returns the same inflated field each time, so changes made to it show on screen.
     */
    public EditText getEditText() {
        return editText;
    }

    public TextView getTextView() {
        return textView;
    }
}
