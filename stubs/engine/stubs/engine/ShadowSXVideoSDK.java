// Stand-in for the native licence functions of com.quaveren.SXVideoSDK (engine SXVideoSDK): no licence is ever valid.
package stubs.engine;

import com.quaveren.SXVideoSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SXVideoSDK.class)
public class ShadowSXVideoSDK {
    static volatile String licensePath;

    @Implementation
    protected static void _initLicense(String path) {
        licensePath = path;
    }

    /**
     * This always returns false, whatever _initLicense stored, while the engine's own check can
     * pass for a valid licence.
     */
    @Implementation
    protected boolean _isLicenseValid() {
        return false;
    }

    @Implementation
    protected boolean _isLicenseChargeTimes(int times) {
        return false;
    }

    @Implementation
    protected boolean _checkFeature(int templateFeature, int moduleFeature) {
        return false;
    }

    @Implementation
    protected String _getVersion() {
        return ShadowSXTemplate.VERSION;
    }
}
