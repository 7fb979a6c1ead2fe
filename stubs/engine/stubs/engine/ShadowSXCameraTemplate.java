// Stand-in for the native side of com.quaveren.sxvideoengine.SXCameraTemplate (engine SXVideoSDK): keeps the folder and the beauty values.
package stubs.engine;

import com.quaveren.sxvideoengine.SXCameraTemplate;
import com.quaveren.sxvideoengine.SXTemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SXCameraTemplate.class)
public class ShadowSXCameraTemplate {
    private static final Map<Long, CameraTemplate> TEMPLATES = new ConcurrentHashMap<>();

    static class CameraTemplate {
        String folder;
        boolean beauty;
        boolean faceReshape;
        final Map<Integer, Float> values = new ConcurrentHashMap<>();
    }

    /** For tests: the folder of the camera template set on a camera's SXTemplate, or null. */
    public static String folderOf(SXTemplate template) throws Exception {
        TemplateModelStub t = ShadowSXTemplate.model(template);
        CameraTemplate c = t != null ? TEMPLATES.get(t.cameraTemplate) : null;
        return c != null ? c.folder : null;
    }

    @Implementation
    protected static long nCreate(String folder) {
        CameraTemplate t = new CameraTemplate();
        t.folder = folder;
        long handle = TemplateModelStub.nextHandle();
        TEMPLATES.put(handle, t);
        return handle;
    }

    @Implementation
    protected static void nEnableBeauty(long nativeCameraTemplate, boolean enable) {
        CameraTemplate t = TEMPLATES.get(nativeCameraTemplate);
        if (t != null) t.beauty = enable;
    }

    @Implementation
    protected static void nSetFaceReshapeEnable(long nativeCameraTemplate, boolean enable) {
        CameraTemplate t = TEMPLATES.get(nativeCameraTemplate);
        if (t != null) t.faceReshape = enable;
    }

    @Implementation
    protected static float nBeautyValue(long nativeCameraTemplate, int kind) {
        CameraTemplate t = TEMPLATES.get(nativeCameraTemplate);
        Float v = t != null ? t.values.get(kind) : null;
        return v != null ? v : 0f;
    }

    @Implementation
    protected static void nSetBeautyValue(long nativeCameraTemplate, int kind, float value) {
        CameraTemplate t = TEMPLATES.get(nativeCameraTemplate);
        if (t != null) t.values.put(kind, value);
    }
}
