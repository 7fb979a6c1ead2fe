/*
 * A titled drop-down is built from an inflated layout holding a title text and a Spinner; callers
 * supply the title and the list of choices.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quaveren.jijian.R;

import java.util.List;

public class SpinnerLayout extends FrameLayout {
    private List<String> data;
    private Spinner spinner;
    private String title;
    private TextView tv;

    public Spinner getSpinner() {
        return spinner;
    }

    public SpinnerLayout(Context context) {
        this(context, null);
    }

    public SpinnerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setData(List<String> data) {
        // Each call builds a new adapter that replaces any earlier choices. Every row uses
        // spinner_dropdown_item and shows its string in that layout's R.id.tv text view.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_dropdown_item, R.id.tv, data);
        spinner.setAdapter(arrayAdapter);
    }

    public void setTitle(String title) {
        this.title = title;
        tv.setText(title);
    }

    public SpinnerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.layout_spinner, this, true);
        tv = findViewById(R.id.tv);
        spinner = findViewById(R.id.spinner);
    }
}
