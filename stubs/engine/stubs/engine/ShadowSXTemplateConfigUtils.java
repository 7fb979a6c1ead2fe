// Stand-in for the native side of com.quaveren.sxvideoengine.SXConfigUtils (engine SXVideoSDK): which config assets each user file of a dynamic template fills.
package stubs.engine;

import com.quaveren.sxvideoengine.SXConfigUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files fill the media slots (ui type 1) in order, repeating from the first when there are more
 * slots than files; a file's related assets are its media slots and the text slots (ui type 2/3)
 * of those slots' groups. Asset handles are looked up by ShadowSXTemplateAsset.
 */
@Implements(SXConfigUtils.class)
public class ShadowSXTemplateConfigUtils {
    private static final Map<Long, Config> CONFIGS = new ConcurrentHashMap<>();

    static class Config {
        final List<JSONObject> slots = new ArrayList<>();
        int fileCount;
    }

    @Implementation
    protected static long nCreate(String configJson, int fileCount) {
        Config c = new Config();
        c.fileCount = fileCount;
        try {
            JSONArray assets = new JSONObject(configJson).getJSONArray("assets");
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                if (asset.has("ui")) c.slots.add(asset);
            }
        } catch (Exception e) {
            return 0;
        }
        long handle = TemplateModelStub.nextHandle();
        CONFIGS.put(handle, c);
        return handle;
    }

    @Implementation
    protected static long[] nRelatedAssetsForFile(long nativeConfig, int index) {
        Config c = CONFIGS.get(nativeConfig);
        if (c == null || index < 0 || index >= c.fileCount) return null;
        List<JSONObject> media = new ArrayList<>();
        for (JSONObject slot : c.slots) {
            if (type(slot) == 1) media.add(slot);
        }
        List<JSONObject> related = new ArrayList<>();
        List<Integer> groups = new ArrayList<>();
        for (int m = index; m < media.size(); m += c.fileCount) {
            related.add(media.get(m));
            groups.add(media.get(m).optJSONObject("ui").optInt("group"));
        }
        for (JSONObject slot : c.slots) {
            if (type(slot) != 1 && groups.contains(slot.optJSONObject("ui").optInt("group"))) related.add(slot);
        }
        long[] handles = new long[related.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = ShadowSXTemplateAsset.register(type(related.get(i)), related.get(i).toString());
        }
        return handles;
    }

    private static int type(JSONObject slot) {
        JSONObject ui = slot.optJSONObject("ui");
        return ui != null && ui.has("type") ? ui.optInt("type") : slot.optInt("type");
    }
}
