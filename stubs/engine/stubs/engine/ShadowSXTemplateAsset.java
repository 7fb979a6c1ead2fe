// Stand-in for the native side of com.quaveren.sxvideoengine.SXTemplateAsset (engine SXVideoSDK): one config asset entry.
package stubs.engine;

import com.quaveren.sxvideoengine.SXTemplateAsset;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SXTemplateAsset.class)
public class ShadowSXTemplateAsset {
    private static final Map<Long, Object[]> ASSETS = new ConcurrentHashMap<>();

    static long register(int replaceType, String json) {
        long handle = TemplateModelStub.nextHandle();
        ASSETS.put(handle, new Object[]{replaceType, json});
        return handle;
    }

    @Implementation
    protected static int nReplaceType(long nativeAsset) {
        Object[] asset = ASSETS.get(nativeAsset);
        return asset != null ? (Integer) asset[0] : 0;
    }

    @Implementation
    protected static String nAssetJson(long nativeAsset) {
        Object[] asset = ASSETS.get(nativeAsset);
        return asset != null ? (String) asset[1] : null;
    }
}
