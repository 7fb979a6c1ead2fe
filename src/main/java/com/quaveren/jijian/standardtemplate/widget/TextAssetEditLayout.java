/*
 * Builds, entirely in code, a vertical editing panel for one text model. It holds a text field
 * with a done label, three horizontal lists for font, fill colour and stroke colour, and a bottom
 * spacer sized to the keyboard. setupWith binds a model and fills the controls; after that,
 * typing, colour taps and font taps each write straight into the bound model. hide unbinds the
 * model and hides the panel. mModel is null whenever nothing should be written, which is how setup
 * avoids feeding its own changes back.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.standardtemplate.model.FontModel;
import com.quaveren.jijian.standardtemplate.model.TextUiModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bottom panel that edits one text slot: content, font, fill colour and stroke colour. A
 * placeholder at the bottom takes the soft keyboard's height.
 */
public class TextAssetEditLayout extends LinearLayout {
    /**
     * Fallback font path returned by getFirstFontFile when the fonts folder has no files.
     */
    private static final String DEFAULT_FONT = "/system/fonts/NotoSansCJK-Regular.ttc";
    /**
     * One palette shared by both colour lists; a list position indexes straight into it.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, 0xFFFF3B30, 0xFFFF9500, 0xFFFFCC00,
            0xFF4CD964, 0xFF5AC8FA, 0xFF007AFF, 0xFF5856D6, 0xFFFF2D55, 0xFF8E8E93};

    public final ColorListAdapter colorListAdapter;
    public final ColorListAdapter strokeColorListAdapter;
    private final FontListAdapter mFontAdapter;
    private final EditText mEditText;
    private final View mPlaceHolder;
    /**
     * The bound model; it is null before setupWith finishes, during setupWith's own field updates,
     * and after hide.
     */
    private TextUiModel mModel;

    public TextAssetEditLayout(Context context) {
        this(context, null);
    }

    public TextAssetEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextAssetEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF1E1E1E);
        setClickable(true);
        int pad = dp(8);

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(pad, pad, pad, pad);
        mEditText = new EditText(context);
        mEditText.setTextColor(Color.WHITE);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips the write when nothing is bound or the text already matches the model.
                if (mModel != null && !s.toString().equals(mModel.getText()))
                    mModel.setText(s.toString(), false);
            }
        });
        // Zero width with weight 1 lets the field take all the width the done label leaves.
        inputRow.addView(mEditText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView done = new TextView(context);
        done.setText("完成");
        done.setTextColor(Color.WHITE);
        done.setPadding(pad, pad, pad, pad);
        // The done label closes the panel through hide.
        done.setOnClickListener(v -> hide());
        inputRow.addView(done);
        addView(inputRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mFontAdapter = new FontListAdapter();
        addRow(context, "字体", mFontAdapter);
        // Colour taps apply to the bound model only; with none bound they just move the selection
        // ring.
        colorListAdapter = new ColorListAdapter(color -> {
            if (mModel != null) mModel.setTextColor(color);
        });
        addRow(context, "颜色", colorListAdapter);
        strokeColorListAdapter = new ColorListAdapter(color -> {
            if (mModel != null) mModel.setStrokeColor(color);
        });
        addRow(context, "描边", strokeColorListAdapter);

        mPlaceHolder = new View(context);
        // Starts at zero height and is resized by setPlaceHolderHeight; as the last child, it
        // pushes the rows above the keyboard.
        addView(mPlaceHolder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    /**
     * Each row is a grey label followed by a horizontal list 40dp tall that takes the rest of the
     * width.
     */
    private void addRow(Context context, String title, RecyclerView.Adapter<?> adapter) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(4), dp(8), dp(4));
        TextView label = new TextView(context);
        label.setText(title);
        label.setTextColor(Color.LTGRAY);
        label.setPadding(0, 0, dp(8), 0);
        row.addView(label);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        row.addView(list, new LayoutParams(0, dp(40), 1));
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        // Truncates to whole pixels; e.g. 8dp at density 2.75 is 22px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setupWith(TextUiModel model) {
        // Unbinding first means the setText below fires the watcher while mModel is null, so
        // loading the field does not write back into the model.
        mModel = null;
        int max = model.getMax();
        // A max of 0 or less leaves the field without a length limit.
        mEditText.setFilters(max > 0 ? new InputFilter[]{new InputFilter.LengthFilter(max)} : new InputFilter[0]);
        mEditText.setText(model.getText());
        mEditText.setSelection(mEditText.getText().length());
        // Both colour lists show no selection and the font list is re-read from disk, so none of
        // the lists reflects the model's current colours or font.
        colorListAdapter.setItem(-1);
        strokeColorListAdapter.setItem(-1);
        mFontAdapter.setFonts(listFonts());
        // The model is bound only now, after every control is filled; the panel's visibility is
        // left to the caller.
        mModel = model;
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hide() {
        // Closes the keyboard using the field's window token, clears focus, hides the panel and
        // unbinds the model, so later taps in the lists change nothing.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        mEditText.clearFocus();
        setVisibility(GONE);
        mModel = null;
    }

    /**
     * The keyboard's height, so the panel stays above it.
     */
    public void setPlaceHolderHeight(int height) {
        ViewGroup.LayoutParams lp = mPlaceHolder.getLayoutParams();
        // Negative heights become 0; e.g. 840 makes the spacer 840px tall and -5 makes it 0.
        lp.height = Math.max(0, height);
        mPlaceHolder.setLayoutParams(lp);
    }

    /**
     * The first downloaded font (files/fonts), else the system CJK font.
     */
    public String getFirstFontFile() {
        // Reads the folder again on every call.
        List<FontModel> fonts = listFonts();
        return fonts.isEmpty() ? DEFAULT_FONT : fonts.get(0).path;
    }

    private List<FontModel> listFonts() {
        List<FontModel> fonts = new ArrayList<>();
        // getExternalFilesDir can return null when storage is unavailable, and listFiles returns
        // null on error; both cases give an empty list.
        File dir = getContext().getExternalFilesDir("fonts");
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            // Sorting by path makes the first font, and so getFirstFontFile's answer, stable; only
            // regular files are kept and subfolders are skipped.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile())
                    fonts.add(new FontModel(file.getPath()));
            }
        }
        return fonts;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * Static adapter over COLORS; mSelected is the highlighted position, -1 for none, and a tap
     * both selects and reports the colour.
     */
    public static class ColorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final OnColorSelectedListener mListener;
        private int mSelected = -1;

        ColorListAdapter(OnColorSelectedListener listener) {
            mListener = listener;
        }

        /**
         * Marks the entry at position as the current one (-1 for none) without applying it.
         */
        public void setItem(int position) {
            mSelected = position;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Round swatches 32dp across, with a 4dp margin (size / 8) on each side.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, parent.getResources().getDisplayMetrics());
            View view = new View(parent.getContext());
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
            lp.setMargins(size / 8, 0, size / 8, 0);
            view.setLayoutParams(lp);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(COLORS[position]);
            // The selected swatch gets a 6px highlight ring and the others a 2px grey one; a new
            // drawable is made on each bind.
            drawable.setStroke(position == mSelected ? 6 : 2, position == mSelected ? 0xFFFFD400 : Color.GRAY);
            holder.itemView.setBackground(drawable);
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time because the holder may have moved since it
                // was bound; a holder without a current position ignores the click.
                int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION)
                    return;
                setItem(p);
                mListener.onColorSelected(COLORS[p]);
            });
        }

        @Override
        public int getItemCount() {
            return COLORS.length;
        }
    }

    /**
     * Inner (non-static) so it can call dp() and write to the outer mModel; the selection is a
     * position in mFonts, -1 for none.
     */
    private class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<FontModel> mFonts = new ArrayList<>();
        private int mSelected = -1;

        void setFonts(List<FontModel> fonts) {
            mFonts = fonts;
            // A new font list clears the highlight, whatever font the model uses.
            mSelected = -1;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setPadding(dp(10), 0, dp(10), 0);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView view = (TextView) holder.itemView;
            view.setText(mFonts.get(position).name);
            view.setTextColor(position == mSelected ? 0xFFFFD400 : Color.WHITE);
            view.setOnClickListener(v -> {
                int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION)
                    return;
                // The highlight moves even with no model bound; the font path is written only when
                // one is bound.
                mSelected = p;
                notifyDataSetChanged();
                if (mModel != null)
                    mModel.setFontFilePath(mFonts.get(p).path);
            });
        }

        @Override
        public int getItemCount() {
            return mFonts.size();
        }
    }
}
