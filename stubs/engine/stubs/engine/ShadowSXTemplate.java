// Stand-in for the native side of com.quaveren.sxvideoengine.SXTemplate (engine SXVideoSDK): templates over TemplateModelStub.
package stubs.engine;

import com.quaveren.common.editable.SXEditable;
import com.quaveren.sxvideoengine.SXTemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(SXTemplate.class)
public class ShadowSXTemplate {
    /** The engine version the app sends to the server as core_version. */
    static final String VERSION = "3.2.0";
    private static volatile String[] fontFiles = new String[0];

    static String[] fontFiles() {
        return fontFiles;
    }

    @Implementation
    protected static long nCreate(String folder, int usage) {
        return TemplateModelStub.register(new TemplateModelStub(folder, usage));
    }

    @Implementation
    protected static long nCreateCameraTemplate(int width, int height, int fps, long nativeCamera) {
        return TemplateModelStub.register(new TemplateModelStub(width, height, fps, nativeCamera));
    }

    @Implementation
    protected static String nVersion() {
        return VERSION;
    }

    @Implementation
    protected static void nSetFontFiles(String[] files) {
        fontFiles = files != null ? files.clone() : new String[0];
    }

    @Implementation
    protected static void nSetReplaceableJson(long nativeTemplate, String json) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        if (t != null) t.setReplaceJson(json);
    }

    @Implementation
    protected static void nEnableSourcePrepare(long nativeTemplate) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        if (t != null) t.sourcePrepare = true;
    }

    @Implementation
    protected static void nSetDrawTextCacheDir(long nativeTemplate, String dir) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        if (t != null) t.textCacheDir = dir;
    }

    @Implementation
    protected static void nCommit(long nativeTemplate) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        if (t != null) t.commit();
    }

    @Implementation
    protected static void nAddWatermark(long nativeTemplate, String path, int x, int y, float scaleX, float scaleY, int startFrame, int endFrame) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        if (t != null) t.addWatermark(path, x, y, scaleX, scaleY, startFrame, endFrame);
    }

    @Implementation
    protected static int nFrameRate(long nativeTemplate) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        return t != null ? t.fps : 0;
    }

    @Implementation
    protected static int nRealDuration(long nativeTemplate) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        return t != null ? t.duration : 0;
    }

    @Implementation
    protected static int nOutputWidth(long nativeTemplate) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        return t != null ? t.width : 0;
    }

    @Implementation
    protected static int nOutputHeight(long nativeTemplate) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        return t != null ? t.height : 0;
    }

    @Implementation
    protected static SXEditable[] nGetEditableProperties(long nativeTemplate) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        if (t == null) return new SXEditable[0];
        List<SXEditable> list = t.editableProperties();
        return list.toArray(new SXEditable[0]);
    }

    @Implementation
    protected static boolean nSetStreamDefaultValue(long nativeTemplate, String streamPath, float[] value) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        return t != null && t.setStreamValue(streamPath, value);
    }

    @Implementation
    protected static void nSetCameraTemplate(long nativeTemplate, long nativeCameraTemplate) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        if (t != null) t.cameraTemplate = nativeCameraTemplate;
    }

    @Implementation
    protected static void nSetFilter(long nativeTemplate, long nativeFilter) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        if (t != null) t.filter = nativeFilter;
    }

    @Implementation
    protected static void nSetFilterAlpha(long nativeTemplate, float alpha) {
        TemplateModelStub t = TemplateModelStub.get(nativeTemplate);
        if (t != null) t.filterAlpha = alpha;
    }

    @Implementation
    protected static void nRelease(long nativeTemplate) {
        TemplateModelStub.remove(nativeTemplate);
    }

    /** What a template holds, for tests: null when the handle is unknown. */
    public static TemplateModelStub model(SXTemplate template) throws Exception {
        java.lang.reflect.Field field = SXTemplate.class.getDeclaredField("mNativeTemplate");
        field.setAccessible(true);
        return TemplateModelStub.get(field.getLong(template));
    }
}
