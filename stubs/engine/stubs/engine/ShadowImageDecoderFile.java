// Stand-in for a gap of the test host: Robolectric's legacy ImageDecoder has no file-descriptor decoder for SDK 31+, which ImageView.setImageURI(file) uses (e.g. ExportView's thumbnail).
package stubs.engine;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, shadowPicker = ShadowImageDecoderFile.Picker.class)
public class ShadowImageDecoderFile extends ShadowImageDecoder {

    /** Native graphics mode keeps Robolectric's own native decoder, which has no such gap. */
    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageDecoderFile.class, ShadowNativeImageDecoder.class);
        }
    }

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
