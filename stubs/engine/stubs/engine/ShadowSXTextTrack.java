// Stand-in for the native side of com.quaveren.sxedit.SXTextTrack (engine libsx-edit), over EditModel.
package stubs.engine;

import android.graphics.Color;

import com.quaveren.sxedit.SXTextTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.engine.EditModel.Effect;
import stubs.engine.EditModel.Text;
import stubs.engine.EditModel.Track;

@Implements(SXTextTrack.class)
public class ShadowSXTextTrack {
    private static final int TEXT_ANIMATION = 5; // SXEffectType.TEXT_ANIMATION

    private static Text text(long m, String id) {
        Track t = EditModel.track(m, id);
        return t != null ? t.text : null;
    }

    @Implementation
    protected static String nContent(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? s.content : null;
    }

    @Implementation
    protected static void nSetContent(long m, int o, String id, String content) {
        Text s = text(m, id);
        if (s != null) s.content = content;
    }

    @Implementation
    protected static float nStrokeWidth(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? s.strokeWidth : 0;
    }

    @Implementation
    protected static void nSetStrokeWidth(long m, int o, String id, float w) {
        Text s = text(m, id);
        if (s != null) s.strokeWidth = w;
    }

    @Implementation
    protected static float nFontSize(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? s.fontSize : 0;
    }

    @Implementation
    protected static void nSetFontSize(long m, int o, String id, float size) {
        Text s = text(m, id);
        if (s != null) s.fontSize = size;
    }

    @Implementation
    protected static int nTracking(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? s.tracking : 0;
    }

    @Implementation
    protected static void nSetTracking(long m, int o, String id, int tracking) {
        Text s = text(m, id);
        if (s != null) s.tracking = tracking;
    }

    @Implementation
    protected static String nFontFile(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? s.fontFile : null;
    }

    @Implementation
    protected static void nSetFontFile(long m, int o, String id, String fontFile) {
        Text s = text(m, id);
        if (s != null) s.fontFile = fontFile;
    }

    @Implementation
    protected static void nSetFontFamily(long m, int o, String id, String family) {
        Text s = text(m, id);
        if (s != null) s.fontFamily = family;
    }

    @Implementation
    protected static void nSetFontStyle(long m, int o, String id, String style) {
        Text s = text(m, id);
        if (s != null) s.fontStyle = style;
    }

    @Implementation
    protected static int nStrokeStyle(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? s.strokeStyle : 0;
    }

    @Implementation
    protected static void nSetStrokeStyle(long m, int o, String id, int style) {
        Text s = text(m, id);
        if (s != null) s.strokeStyle = style;
    }

    @Implementation
    protected static int nTextDirection(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? s.direction : 0;
    }

    @Implementation
    protected static void nSetTextDirection(long m, int o, String id, int direction) {
        Text s = text(m, id);
        if (s != null) s.direction = direction;
    }

    @Implementation
    protected static int nAlignment(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? s.alignment : 0;
    }

    @Implementation
    protected static void nSetAlignment(long m, int o, String id, int alignment) {
        Text s = text(m, id);
        if (s != null) s.alignment = alignment;
    }

    @Implementation
    protected static void nSetFillColor(long m, int o, String id, float r, float g, float b) {
        Text s = text(m, id);
        if (s != null) s.fill = new float[]{r, g, b};
    }

    @Implementation
    protected static void nSetFillColorByHexString(long m, int o, String id, String hex) {
        Text s = text(m, id);
        float[] c = parse(hex);
        if (s != null && c != null) s.fill = c;
    }

    @Implementation
    protected static void nSetStrokeColor(long m, int o, String id, float r, float g, float b) {
        Text s = text(m, id);
        if (s != null) s.stroke = new float[]{r, g, b};
    }

    @Implementation
    protected static void nSetStrokeColorByHexString(long m, int o, String id, String hex) {
        Text s = text(m, id);
        float[] c = parse(hex);
        if (s != null && c != null) s.stroke = c;
    }

    private static float[] parse(String hex) {
        if (hex == null) return null;
        try {
            int c = Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
            return new float[]{Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** bubbleId is the path of the bubble package */
    @Implementation
    protected static void nSetBubble(long m, int o, String id, String bubbleId) {
        Text s = text(m, id);
        if (s != null) s.bubble = EditModel.newResource(bubbleId, 0);
    }

    @Implementation
    protected static void nRemoveBubble(long m, int o, String id) {
        Text s = text(m, id);
        if (s != null) s.bubble = null;
    }

    @Implementation
    protected static long nBubbleResource(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? EditModel.handleOf(s.bubble) : 0;
    }

    /** textStyle is the path of the style package; false when there is none there */
    @Implementation
    protected static boolean nSetTextStyle(long m, int o, String id, String textStyle) {
        Text s = text(m, id);
        if (s == null || !new File(textStyle).exists()) return false;
        s.style = EditModel.newResource(textStyle, 0);
        return true;
    }

    @Implementation
    protected static void nResetTextStyle(long m, int o, String id) {
        Text s = text(m, id);
        if (s != null) s.style = null;
    }

    @Implementation
    protected static long nStyleResource(long m, int o, String id) {
        Text s = text(m, id);
        return s != null ? EditModel.handleOf(s.style) : 0;
    }

    @Implementation
    protected static long nAddTextAnimation(long m, int o, String id, String animation, int index) {
        long h = ShadowSXRenderTrack.nAddEffect(m, o, id, TEXT_ANIMATION, animation, 0, index);
        EditModel.Effect e = EditModel.effect(h);
        if (e != null && e.resource != null) {
            e.duration = e.resource.duration(); // a new text animation lasts as long as its package
        }
        return h;
    }

    @Implementation
    protected static long nAddTextAnimationByCopy(long m, int o, String id, long nativeEffect, int index) {
        return ShadowSXRenderTrack.nAddEffectByCopy(m, o, id, nativeEffect, index);
    }

    /** textAnimation is the effect id */
    @Implementation
    protected static boolean nRemoveTextAnimation(long m, int o, String id, String textAnimation) {
        int before = nNumTextAnimations(m, o, id);
        ShadowSXRenderTrack.nRemoveEffect(m, o, id, TEXT_ANIMATION, textAnimation);
        return nNumTextAnimations(m, o, id) < before;
    }

    @Implementation
    protected static long nGetTextAnimation(long m, int o, String id, String animation) {
        Track t = EditModel.track(m, id);
        if (t != null) {
            for (Effect e : t.effects) {
                if (e.type == TEXT_ANIMATION && e.id.equals(animation)) {
                    return e.handle;
                }
            }
        }
        return 0;
    }

    @Implementation
    protected static int nNumTextAnimations(long m, int o, String id) {
        return ShadowSXRenderTrack.nEffects(m, o, id, TEXT_ANIMATION).length;
    }

    @Implementation
    protected static long[] nGetTextAnimations(long m, int o, String id) {
        return ShadowSXRenderTrack.nEffects(m, o, id, TEXT_ANIMATION);
    }
}
