// Stand-in for the native side of com.quaveren.sxvideoengine.SXVideo (engine SXVideoSDK): keeps the engine-wide settings.
package stubs.engine;

import com.quaveren.sxvideoengine.SXVideo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(SXVideo.class)
public class ShadowSXVideo {
    static volatile Object assetManager;
    static volatile String cacheDir;
    static volatile String portraitModel;
    static volatile int portraitGrade;

    @Implementation
    protected static void nInitAssetManager(Object assets, String dir) {
        assetManager = assets;
        cacheDir = dir;
    }

    /** The model is taken only when its file is there. */
    @Implementation
    protected static void nInitPortraitModel(String modelPath, int threads) {
        if (modelPath != null && new File(modelPath).isFile()) {
            portraitModel = modelPath;
        }
    }

    @Implementation
    protected static void nSetPortraitGrade(int grade) {
        portraitGrade = grade;
    }
}
