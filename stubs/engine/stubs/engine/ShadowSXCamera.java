// Stand-in for the native side of com.quaveren.sxvideoengine.SXCamera (engine SXVideoSDK): a plain camera device whose picture is a flat colour.
package stubs.engine;

import android.graphics.Color;

import com.quaveren.sxvideoengine.SXCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SXCamera.class)
public class ShadowSXCamera {
    private static final Map<Long, Camera> CAMERAS = new ConcurrentHashMap<>();

    static class Camera {
        int width;
        int height;
        int fps;
        int position;
        int sourceType;
        boolean started;
        boolean torch;
        boolean matting;
    }

    /** The colour of the camera's picture: darker for the front camera, lighter with the torch on. */
    static int frameColor(long nativeCamera) {
        Camera c = CAMERAS.get(nativeCamera);
        if (c == null || !c.started) return Color.BLACK;
        int base = c.position == 1 ? 0x60 : 0x80;
        if (c.torch) base += 0x40;
        return Color.rgb(base, base, base);
    }

    /** For tests: whether portrait matting is on for this camera. */
    public static boolean isMatting(SXCamera camera) throws Exception {
        java.lang.reflect.Field field = SXCamera.class.getDeclaredField("mNativeCamera");
        field.setAccessible(true);
        Camera c = CAMERAS.get(field.getLong(camera));
        return c != null && c.matting;
    }

    /** For tests: whether the torch of this camera is lit. */
    public static boolean isTorch(SXCamera camera) throws Exception {
        java.lang.reflect.Field field = SXCamera.class.getDeclaredField("mNativeCamera");
        field.setAccessible(true);
        Camera c = CAMERAS.get(field.getLong(camera));
        return c != null && c.torch;
    }

    @Implementation
    protected static long nCreate(int width, int height, int fps, int position, int sourceType) {
        Camera c = new Camera();
        c.width = width;
        c.height = height;
        c.fps = fps;
        c.position = position;
        c.sourceType = sourceType;
        long handle = TemplateModelStub.nextHandle();
        CAMERAS.put(handle, c);
        return handle;
    }

    @Implementation
    protected static void nStart(long nativeCamera) {
        Camera c = CAMERAS.get(nativeCamera);
        if (c != null) c.started = true;
    }

    @Implementation
    protected static void nStop(long nativeCamera) {
        Camera c = CAMERAS.get(nativeCamera);
        if (c != null) {
            c.started = false;
            c.torch = false;
        }
    }

    @Implementation
    protected static void nEnableTorch(long nativeCamera, boolean enable) {
        Camera c = CAMERAS.get(nativeCamera);
        if (c != null) c.torch = enable;
    }

    @Implementation
    protected static int nPosition(long nativeCamera) {
        Camera c = CAMERAS.get(nativeCamera);
        return c != null ? c.position : 0;
    }

    @Implementation
    protected static void nSetPosition(long nativeCamera, int position) {
        Camera c = CAMERAS.get(nativeCamera);
        if (c != null) c.position = position;
    }

    @Implementation
    protected static void nSetPortraitMattingEnabled(long nativeCamera, boolean enabled) {
        Camera c = CAMERAS.get(nativeCamera);
        if (c != null) c.matting = enabled;
    }
}
