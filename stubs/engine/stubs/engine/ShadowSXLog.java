// Stand-in for the native side of com.quaveren.sxvideoengine.SXLog (engine SXVideoSDK): whether engine logs go to logcat.
package stubs.engine;

import com.quaveren.sxvideoengine.SXLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SXLog.class)
public class ShadowSXLog {
    static volatile boolean inLogcat;

    @Implementation
    protected static void nShowInLogcat(boolean show) {
        inLogcat = show;
    }
}
