/*
 * Holds a text slot's content and look, and keeps an asset-sized ARGB bitmap of it up to date. The
 * constructor reads the default text, stroke width, max, font size and box flag from the ui object
 * and loads the delegate's default font. Each setter re-renders the bitmap and asks the group to
 * redraw. draw shows that bitmap through mMatrix with an optional dashed frame, onTap opens the
 * delegate's text editor, and getJSONObj saves the bitmap as a PNG under route. Colours are read
 * from the ui object on every render.
 */
package com.quaveren.jijian.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.quaveren.jijian.standardtemplate.util.FileUtils;
import com.quaveren.jijian.standardtemplate.util.Size;
import com.quaveren.jijian.standardtemplate.widget.AssetDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.UUID;

/**
 * A text slot. This class draws the text itself at the asset's size (ui_version 1); its replace
 * entry is that drawing saved as a PNG. TextAnimationModel (ui_version 2) has the engine draw it.
 */
public class TextUiModel extends AssetUi implements TextAsset {
    /**
     * Position of the asset in the config's "assets" array (set by TemplateModel).
     */
    public int index;
    /**
     * Used by setText to pass text changes on to linked slots.
     */
    protected final TemplateModel mTemplateModel;
    /**
     * The editable box in the asset's space.
     */
    protected RectF mEditSize;
    /**
     * Dashed white outline, 3 px wide with 12 on and 8 off, drawn around mEditSize when mBoxText
     * is true.
     */
    protected final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String mText;
    /**
     * Stroke width in asset pixels, which is also the margin kept on each side when the text is
     * shrunk to fit; 0 draws no stroke.
     */
    private int mStrokeWidth;
    /**
     * ui "max", or 0 when absent, returned by getMax.
     */
    private final int mMax;
    /**
     * Fixed text size from ui "font_size"; 0 means the size is derived from the slot height.
     */
    private final int mFontSize;
    /**
     * Whether the dashed frame is drawn; true unless ui "box_text" says otherwise.
     */
    private final boolean mBoxText;
    private Typeface mTypeface = Typeface.DEFAULT;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextUiModel(String path, JSONObject obj, Bitmap bitmap, AssetDelegate delegate, Size size,
                       AssetModel assetModel, TemplateModel templateModel) throws JSONException {
        super(path, obj.getJSONObject("ui"), delegate, size);
        mTemplateModel = templateModel;
        // A given bitmap is replaced by renderText at the end of the constructor.
        mBitmap = bitmap;
        mEditSize = new RectF(0, 0, size.getWidth(), size.getHeight());
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(Color.WHITE);
        mRectPaint.setStrokeWidth(3);
        mRectPaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));

        // getString makes a text slot without "default" fail with JSONException.
        mText = mUi.getString("default");
        mStrokeWidth = mUi.optInt("width", 0);
        mMax = mUi.optInt("max", 0);
        mFontSize = mUi.optInt("font_size", 0);
        mBoxText = mUi.optBoolean("box_text", true);
        String font = delegate.getDefaultFontFile();
        // The default font is used only when it names an existing file; a file that cannot be
        // loaded is logged and Typeface.DEFAULT stays.
        if (font != null && new File(font).isFile()) {
            try {
                mTypeface = Typeface.createFromFile(font);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        renderText();
    }

    /**
     * Draws the text centred in the asset, lines split at '\n', shrunk to fit.
     */
    private void renderText() {
        // Clamped to 1 so a zero-sized slot still gets a valid bitmap.
        int w = Math.max(1, size.getWidth()), h = Math.max(1, size.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Limit -1 keeps trailing empty lines, so "A\n" counts as two lines and gets room for
        // both.
        String[] lines = mText.split("\n", -1);
        // Without font_size the lines share 80% of the height: a 200 px high slot with two lines
        // starts at 80.
        float textSize = mFontSize > 0 ? mFontSize : h * 0.8f / lines.length;
        mTextPaint.setTypeface(mTypeface);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(textSize);
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, mTextPaint.measureText(line));
        }
        // When the widest line exceeds the width less the stroke on both sides, all lines shrink
        // by one factor: w 300, stroke 10 and widest 560 give room 280 and size 80 * 280/560 = 40.
        float room = w - 2f * mStrokeWidth;
        if (widest > room && widest > 0) {
            textSize = textSize * room / widest;
            mTextPaint.setTextSize(textSize);
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // The block of lines, each descent minus ascent tall, is centred vertically; subtracting
        // the negative ascent moves from the block's top down to the first baseline.
        float y = (h - lineHeight * lines.length) / 2f - fm.ascent;
        for (String line : lines) {
            // Stroke first and fill on top, so the outline shows only around the glyphs.
            if (mStrokeWidth > 0) {
                mTextPaint.setStyle(Paint.Style.STROKE);
                mTextPaint.setStrokeWidth(mStrokeWidth);
                mTextPaint.setStrokeJoin(Paint.Join.ROUND);
                mTextPaint.setColor(parse(getStrokeColor()));
                canvas.drawText(line, w / 2f, y, mTextPaint);
            }
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setColor(parse(getFillColor()));
            canvas.drawText(line, w / 2f, y, mTextPaint);
            y += lineHeight;
        }
        mBitmap = bitmap;
    }

    /**
     * Unparseable colour strings become black instead of throwing.
     */
    private static int parse(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    private void putColor(String key, int color) {
        try {
            // Alpha is dropped and only RGB is stored; 0x80FF0000 is kept as "#FF0000".
            mUi.put(key, String.format("#%06X", (0xFFFFFF & color)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void drawText(Canvas canvas) {
        if (mBoxText) {
            Path frame = new Path();
            frame.addRect(mEditSize, Path.Direction.CCW);
            // The frame is built in asset space and then mapped by mMatrix, so its 3 px stroke
            // stays 3 canvas pixels whatever the slot's scale.
            frame.transform(mMatrix);
            canvas.drawPath(frame, mRectPaint);
        }
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, mMatrix, null);
    }

    @Override
    public void draw(Canvas canvas) {
        drawText(canvas);
    }

    @Override
    public void onTap() {
        mDelegate.editText(this);
    }

    @Override
    public JSONObject getJSONObj(String route) throws JSONException {
        // Each call writes a new randomly named PNG under route, so repeated exports do not
        // overwrite earlier files.
        String file = route + File.separator + UUID.randomUUID() + ".png";
        FileUtils.saveBitmapToPath(mBitmap, file);
        JSONObject root = new JSONObject();
        root.put("main_file", file);
        return root;
    }

    /**
     * "#RRGGBB", kept in the ui object (TextAnimationModel writes its colours there too).
     */
    public String getFillColor() {
        return mUi.optString("fill", "#000000");
    }

    public String getStrokeColor() {
        return mUi.optString("stroke", "#000000");
    }

    @Override
    public String getText() {
        return mText;
    }

    @Override
    public void setText(String text, boolean isManual) {
        // Null is ignored; an empty string is accepted and renders nothing.
        if (text == null)
            return;
        mText = text;
        renderText();
        if (!isManual)
            mTemplateModel.notifyLinkForText(text, index, group);
        requestRedraw();
    }

    @Override
    public int getMax() {
        return mMax;
    }

    public void setFontFilePath(String filePath) {
        try {
            // An unloadable font file is logged and the current typeface is kept.
            setTypeface(Typeface.createFromFile(filePath));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
        renderText();
        requestRedraw();
    }

    @Override
    public void setTextColor(int color) {
        // The colour goes into the ui object first, because renderText reads it from there.
        putColor("fill", color);
        renderText();
        requestRedraw();
    }

    @Override
    public void setStrokeColor(int color) {
        putColor("stroke", color);
        renderText();
        requestRedraw();
    }

    @Override
    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
        renderText();
        requestRedraw();
    }
}
