// Stand-in for the native side of com.quaveren.sxvideoengine.SXFilter (engine SXVideoSDK): a filter is its folder.
package stubs.engine;

import com.quaveren.sxvideoengine.SXFilter;
import com.quaveren.sxvideoengine.SXTemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SXFilter.class)
public class ShadowSXCameraFilter {
    private static final Map<Long, String> FILTERS = new ConcurrentHashMap<>();

    /** For tests: the folder of the filter set on a template, or null when none is set. */
    public static String folderOf(SXTemplate template) throws Exception {
        TemplateModelStub t = ShadowSXTemplate.model(template);
        return t != null ? FILTERS.get(t.filter) : null;
    }

    /** For tests: the filter strength set on a template. */
    public static float alphaOf(SXTemplate template) throws Exception {
        TemplateModelStub t = ShadowSXTemplate.model(template);
        return t != null ? t.filterAlpha : 0f;
    }

    @Implementation
    protected static long nCreate(String folder) {
        long handle = TemplateModelStub.nextHandle();
        FILTERS.put(handle, folder != null ? folder : "");
        return handle;
    }
}
