// Stand-in for the native side of com.quaveren.sxedit.SXReverseCompositor (engine libsx-edit): writes the reversed file.
package stubs.engine;

import com.quaveren.sxedit.SXReverseCompositor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/** The reversed video has the input's duration and frame size (an MP4 with no samples). */
@Implements(SXReverseCompositor.class)
public class ShadowSXReverseCompositor {

    @Implementation
    protected static boolean nReverseVideo(String inputPath, String outputPath) {
        MediaFacts in = MediaFacts.read(inputPath);
        if (in.type != MediaFacts.VIDEO || outputPath == null) {
            return false;
        }
        try {
            MediaFacts.writeMp4(outputPath, in.duration, in.width, in.height);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
