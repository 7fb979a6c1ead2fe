// Stand-in for the native side of com.quaveren.sxvideoengine.SXStickerManager (engine SXVideoSDK): stickers as rotated, scaled rectangles.
package stubs.engine;

import android.graphics.Matrix;

import com.quaveren.sxvideoengine.SXStickerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A sticker has a centre, a base size, a scale and a rotation; its sources have their own offset,
 * scale and rotation inside it. Stickers are kept per manager handle, in the order they were
 * added (the last is on top).
 */
@Implements(SXStickerManager.class)
public class ShadowSXStickerManager {
    private static final Map<Long, Map<String, Sticker>> MANAGERS = new ConcurrentHashMap<>();

    static class Source {
        float dx, dy;
        float scaleX = 1, scaleY = 1;
        float rotation;
    }

    static class Sticker {
        float cx, cy, width, height;
        float scaleX = 1, scaleY = 1;
        float rotation;
        final List<Source> sources = new ArrayList<>();

        float[] corners() {
            float hw = width / 2, hh = height / 2;
            float[] pts = {-hw, -hh, hw, -hh, hw, hh, -hw, hh};
            Matrix m = new Matrix();
            m.setScale(scaleX, scaleY);
            m.postRotate(rotation);
            m.postTranslate(cx, cy);
            m.mapPoints(pts);
            return pts;
        }

        boolean contains(float x, float y) {
            Matrix m = new Matrix();
            m.setTranslate(-cx, -cy);
            m.postRotate(-rotation);
            float[] p = {x, y};
            m.mapPoints(p);
            return Math.abs(p[0]) <= width * Math.abs(scaleX) / 2 && Math.abs(p[1]) <= height * Math.abs(scaleY) / 2;
        }
    }

    /** Adds a sticker of the given size centred at (cx, cy) with sourceCount sources. */
    static void addSticker(long nativeManager, String id, float cx, float cy, float width, float height, int sourceCount) {
        Sticker s = new Sticker();
        s.cx = cx;
        s.cy = cy;
        s.width = width;
        s.height = height;
        for (int i = 0; i < sourceCount; i++) s.sources.add(new Source());
        MANAGERS.computeIfAbsent(nativeManager, k -> new LinkedHashMap<>()).put(id, s);
    }

    private static Sticker sticker(long nativeManager, String id) {
        Map<String, Sticker> stickers = MANAGERS.get(nativeManager);
        return stickers != null && id != null ? stickers.get(id) : null;
    }

    private static Source source(long nativeManager, String id, int index) {
        Sticker s = sticker(nativeManager, id);
        return s != null && index >= 0 && index < s.sources.size() ? s.sources.get(index) : null;
    }

    @Implementation
    protected static String nStickerAtPoint(long nativeManager, float x, float y) {
        Map<String, Sticker> stickers = MANAGERS.get(nativeManager);
        if (stickers == null) return null;
        String hit = null;
        for (Map.Entry<String, Sticker> e : stickers.entrySet()) {
            if (e.getValue().contains(x, y)) hit = e.getKey();
        }
        return hit;
    }

    @Implementation
    protected static float[] nStickerBoundingBox(long nativeManager, String stickerId) {
        Sticker s = sticker(nativeManager, stickerId);
        return s != null ? s.corners() : null;
    }

    @Implementation
    protected static float nStickerRotation(long nativeManager, String stickerId) {
        Sticker s = sticker(nativeManager, stickerId);
        return s != null ? s.rotation : 0;
    }

    @Implementation
    protected static void nSetStickerRotation(long nativeManager, String stickerId, float rotation) {
        Sticker s = sticker(nativeManager, stickerId);
        if (s != null) s.rotation = rotation;
    }

    @Implementation
    protected static float[] nStickerScale(long nativeManager, String stickerId) {
        Sticker s = sticker(nativeManager, stickerId);
        return s != null ? new float[]{s.scaleX, s.scaleY} : new float[]{1, 1};
    }

    @Implementation
    protected static void nSetStickerScale(long nativeManager, String stickerId, float scaleX, float scaleY) {
        Sticker s = sticker(nativeManager, stickerId);
        if (s != null) {
            s.scaleX = scaleX;
            s.scaleY = scaleY;
        }
    }

    @Implementation
    protected static void nStickerTranslate(long nativeManager, String stickerId, float dx, float dy) {
        Sticker s = sticker(nativeManager, stickerId);
        if (s != null) {
            s.cx += dx;
            s.cy += dy;
        }
    }

    @Implementation
    protected static void nRemoveSticker(long nativeManager, String stickerId) {
        Map<String, Sticker> stickers = MANAGERS.get(nativeManager);
        if (stickers != null && stickerId != null) stickers.remove(stickerId);
    }

    @Implementation
    protected static void nSourceTranslate(long nativeManager, String stickerId, int sourceIndex, float dx, float dy) {
        Source src = source(nativeManager, stickerId, sourceIndex);
        if (src != null) {
            src.dx += dx;
            src.dy += dy;
        }
    }

    @Implementation
    protected static void nSourceScale(long nativeManager, String stickerId, int sourceIndex, float scaleX, float scaleY) {
        Source src = source(nativeManager, stickerId, sourceIndex);
        if (src != null) {
            src.scaleX *= scaleX;
            src.scaleY *= scaleY;
        }
    }

    @Implementation
    protected static void nSourceRotate(long nativeManager, String stickerId, int sourceIndex, float degrees) {
        Source src = source(nativeManager, stickerId, sourceIndex);
        if (src != null) src.rotation += degrees;
    }
}
