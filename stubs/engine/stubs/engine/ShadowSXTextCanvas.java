// Stand-in for the native side of com.quaveren.sxvideoengine.SXTextCanvas (engine SXVideoSDK): a template text asset drawn to a PNG.
package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.quaveren.sxvideoengine.SXTextCanvas;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The canvas is the asset's "size"; the text starts as ui.default with ui.fill/stroke/width and
 * the font size fitting the canvas height.
 */
@Implements(SXTextCanvas.class)
public class ShadowSXTextCanvas {
    private static final Map<Long, TextCanvas> CANVASES = new ConcurrentHashMap<>();

    static class TextCanvas {
        int type;
        int width;
        int height;
        String content = "";
        Typeface typeface = Typeface.DEFAULT;
        int fill;
        int stroke;
        int strokeWidth;
        float fontSize;
    }

    @Implementation
    protected static long nCreate(String assetJson, int type) {
        TextCanvas c = new TextCanvas();
        c.type = type;
        try {
            JSONObject asset = new JSONObject(assetJson);
            JSONArray size = asset.optJSONArray("size");
            c.width = size != null ? size.optInt(0) : 0;
            c.height = size != null ? size.optInt(1) : 0;
            JSONObject ui = asset.optJSONObject("ui");
            if (ui != null) {
                c.content = ui.optString("default", "");
                c.fill = ShadowSXTextUtils.color(ui.optString("fill", "#000000"));
                c.stroke = ShadowSXTextUtils.color(ui.optString("stroke", "#000000"));
                c.strokeWidth = ui.optInt("width", 0);
                c.fontSize = (float) ui.optDouble("font_size", c.height > 0 ? c.height * 0.8 : 48);
            }
        } catch (Exception e) {
            return 0;
        }
        long handle = TemplateModelStub.nextHandle();
        CANVASES.put(handle, c);
        return handle;
    }

    @Implementation
    protected static String nContent(long nativeCanvas) {
        TextCanvas c = CANVASES.get(nativeCanvas);
        return c != null ? c.content : null;
    }

    @Implementation
    protected static void nSetContent(long nativeCanvas, String content) {
        TextCanvas c = CANVASES.get(nativeCanvas);
        if (c != null) c.content = content != null ? content : "";
    }

    @Implementation
    protected static void nSetFont(long nativeCanvas, Typeface typeface) {
        TextCanvas c = CANVASES.get(nativeCanvas);
        if (c != null) c.typeface = typeface != null ? typeface : Typeface.DEFAULT;
    }

    @Implementation
    protected static void nSetFillColor(long nativeCanvas, int color) {
        TextCanvas c = CANVASES.get(nativeCanvas);
        if (c != null) c.fill = color;
    }

    @Implementation
    protected static void nSetStrokeColor(long nativeCanvas, int color) {
        TextCanvas c = CANVASES.get(nativeCanvas);
        if (c != null) c.stroke = color;
    }

    @Implementation
    protected static void nSetStrokeWidth(long nativeCanvas, int width) {
        TextCanvas c = CANVASES.get(nativeCanvas);
        if (c != null) c.strokeWidth = width;
    }

    @Implementation
    protected static void nSaveToPath(long nativeCanvas, String path) {
        TextCanvas c = CANVASES.get(nativeCanvas);
        if (c == null || path == null) return;
        Bitmap bitmap = ShadowSXTextUtils.draw(c.content, c.typeface, c.fill, c.stroke, c.strokeWidth, c.fontSize, c.width, c.height);
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            file.delete();
        }
    }
}
