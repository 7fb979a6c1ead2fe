// Stand-in for the native side of com.quaveren.sxvideoengine.SXTextUtils (engine SXVideoSDK): draws a template text with android.graphics.
package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.quaveren.sxvideoengine.SXTextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(SXTextUtils.class)
public class ShadowSXTextUtils {

    /**
     * Reads default, fill, stroke, width, font_size and area from the ui JSON; the picture is as
     * big as the text and centred in the area, offset gets its top-left inside the area.
     */
    @Implementation
    protected static Bitmap nDrawText(String uiJson, String fontFile, float[] offset) {
        try {
            JSONObject ui = new JSONObject(uiJson);
            JSONArray area = ui.optJSONArray("area");
            int boxW = area != null ? area.optInt(2) : 0;
            int boxH = area != null ? area.optInt(3) : 0;
            float fontSize = (float) ui.optDouble("font_size", boxH > 0 ? boxH * 0.8 : 48);
            Bitmap bitmap = draw(ui.optString("default"), typeface(fontFile), color(ui.optString("fill", "#000000")),
                    color(ui.optString("stroke", "#000000")), ui.optInt("width", 0), fontSize, 0, 0);
            if (offset != null && offset.length >= 2) {
                offset[0] = boxW > 0 ? (boxW - bitmap.getWidth()) / 2f : 0;
                offset[1] = boxH > 0 ? (boxH - bitmap.getHeight()) / 2f : 0;
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    static Typeface typeface(String fontFile) {
        if (fontFile != null && new File(fontFile).isFile()) {
            try {
                return Typeface.createFromFile(fontFile);
            } catch (RuntimeException e) {
                return Typeface.DEFAULT;
            }
        }
        return Typeface.DEFAULT;
    }

    static int color(String hex) {
        try {
            return Color.parseColor(hex);
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }

    /**
     * Draws text (stroke under fill) on a transparent picture. A width/height of 0 sizes the picture
     * to the text; otherwise the text is centred in a picture of that size.
     */
    static Bitmap draw(String text, Typeface typeface, int fill, int stroke, float strokeWidth, float fontSize, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
        paint.setTextSize(fontSize);
        String content = text != null ? text : "";
        Rect bounds = new Rect();
        paint.getTextBounds(content, 0, content.length(), bounds);
        int pad = (int) Math.ceil(strokeWidth);
        int textW = Math.max((int) Math.ceil(paint.measureText(content)), bounds.width()) + 2 * pad;
        int textH = (int) Math.ceil(paint.getFontMetrics().descent - paint.getFontMetrics().ascent) + 2 * pad;
        int w = Math.max(1, width > 0 ? width : textW);
        int h = Math.max(1, height > 0 ? height : Math.max(textH, (int) fontSize));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float x = (w - (textW - 2 * pad)) / 2f;
        float y = (h - (paint.getFontMetrics().descent + paint.getFontMetrics().ascent)) / 2f;
        if (strokeWidth > 0) {
            Paint strokePaint = new Paint(paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(stroke);
            canvas.drawText(content, x, y, strokePaint);
        }
        paint.setColor(fill);
        canvas.drawText(content, x, y, paint);
        return bitmap;
    }
}
