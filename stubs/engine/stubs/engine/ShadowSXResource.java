// Stand-in for the native side of com.quaveren.sxedit.SXResource (engine libsx-edit), over EditModel.
package stubs.engine;

import com.quaveren.sxedit.SXResource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

import stubs.engine.EditModel.Resource;

/**
 * A resource is a file or package folder (facts read from the file) or a composite of a manager
 * (size and duration of the composite). Sample rate and channel count are not probed (0).
 */
@Implements(SXResource.class)
public class ShadowSXResource {

    private static Resource res(long r) {
        return EditModel.RESOURCES.get(r);
    }

    @Implementation
    protected static long nCreate(String path, int type) {
        return EditModel.newResource(path, type).handle;
    }

    @Implementation
    protected static long nCreateWithComposite(long manager, String compositeId) {
        return EditModel.newCompositeResource(manager, compositeId).handle;
    }

    @Implementation
    protected static void nDelete(long r) {
        EditModel.RESOURCES.remove(r);
    }

    @Implementation
    protected static boolean nIsValid(long r) {
        Resource x = res(r);
        return x != null && x.isValid();
    }

    @Implementation
    protected static String nResourcePath(long r) {
        Resource x = res(r);
        return x != null ? x.path : null;
    }

    @Implementation
    protected static String nPackageId(long r) {
        Resource x = res(r);
        return x != null ? x.packageId : null;
    }

    @Implementation
    protected static String nCompositeId(long r) {
        Resource x = res(r);
        return x != null ? x.compositeId : null;
    }

    @Implementation
    protected static String nDescription(long r) {
        Resource x = res(r);
        return x != null ? x.description : null;
    }

    @Implementation
    protected static int nResourceType(long r) {
        Resource x = res(r);
        return x != null ? x.type : 0;
    }

    @Implementation
    protected static int[] nSize(long r) {
        Resource x = res(r);
        return x != null ? x.size() : null;
    }

    @Implementation
    protected static double nDuration(long r) {
        Resource x = res(r);
        return x != null ? x.duration() : 0;
    }

    @Implementation
    protected static int nFileType(long r) {
        Resource x = res(r);
        if (x == null) return MediaFacts.UNKNOWN;
        return x.compositeId != null ? MediaFacts.VIDEO : x.fileType();
    }

    @Implementation
    protected static double nSampleRate(long r) {
        return 0;
    }

    @Implementation
    protected static int nChannels(long r) {
        return 0;
    }

    @Implementation
    protected static long nTextureId(long r) {
        return 0;
    }

    @Implementation
    protected static void nSetApplyResourceSettings(long r, boolean enable) {
        Resource x = res(r);
        if (x != null) x.applySettings = enable;
    }

    @Implementation
    protected static boolean nIsApplyResourceSettings(long r) {
        Resource x = res(r);
        return x != null && x.applySettings;
    }

    @Implementation
    protected static boolean nIsInterpolatorEnable(long r) {
        Resource x = res(r);
        return x != null && x.interpolator;
    }

    @Implementation
    protected static void nSetInterpolatorEnable(long r, boolean enable) {
        Resource x = res(r);
        if (x != null) x.interpolator = enable;
    }

    @Implementation
    protected static void nGetFields(long r, HashMap<String, String> properties) {
        Resource x = res(r);
        if (x != null && properties != null) properties.putAll(x.fields);
    }

    @Implementation
    protected static String nGetField(long r, String key) {
        Resource x = res(r);
        return x != null ? x.fields.get(key) : null;
    }

    @Implementation
    protected static void nSetField(long r, String key, String value) {
        Resource x = res(r);
        if (x != null && key != null) x.fields.put(key, value);
    }

    @Implementation
    protected static void nRemoveField(long r, String key) {
        Resource x = res(r);
        if (x != null) x.fields.remove(key);
    }

    @Implementation
    protected static void nClearFields(long r) {
        Resource x = res(r);
        if (x != null) x.fields.clear();
    }
}
