/*
 * A DialogFragment whose view is built in code: a spinner and a label on a translucent black
 * panel, with no system frame. Back presses and outside touches do not close it, so only the
 * caller's dismiss removes it.
 */
package com.quaveren.jijian.edit.widget;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.quaveren.jijian.utils.ScreenUtil;

/**
 * Blocking "reversing" notice shown while a clip is reversed; it cannot be cancelled by the user
 * and is dismissed by the caller when the reversed file is in place.
 */
public class ReversingDialog extends DialogFragment {

    public ReversingDialog() {
        // Set in the constructor so the flag is in place before the dialog is created.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = ScreenUtil.INSTANCE.dp2px(20);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.parseColor("#CC000000"));
        layout.addView(new ProgressBar(requireContext()));
        TextView text = new TextView(requireContext());
        text.setText("倒放中...");
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        dialog.setContentView(layout);
        // The window background is made transparent so only the padded translucent panel shows,
        // with no default dialog frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Outside touches are ignored as well.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
