// Stand-in for the native licence check of com.quaveren.sxvideoengine.License (engine SXVideoSDK): no key is ever valid.
package stubs.engine;

import com.quaveren.sxvideoengine.License;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(License.class)
public class ShadowLicense {

    /** A key that is not empty is read; reading says nothing about validity. */
    @Implementation
    protected static long nInit(String key) {
        return key != null && !key.isEmpty() ? TemplateModelStub.nextHandle() : 0;
    }

    @Implementation
    protected static boolean nIsValid(long nativeLicense) {
        return false;
    }
}
