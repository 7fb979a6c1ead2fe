// Stand-in for the native side of com.quaveren.sxvideoengine.SXFilter (engine SXVideoSDK): a filter is its folder.
package stubs.engine;

import com.quaveren.sxvideoengine.SXFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SXFilter.class)
public class ShadowSXCameraFilter {
    private static final Map<Long, String> FILTERS = new ConcurrentHashMap<>();

    @Implementation
    protected static long nCreate(String folder) {
        long handle = TemplateModelStub.nextHandle();
        FILTERS.put(handle, folder != null ? folder : "");
        return handle;
    }
}
