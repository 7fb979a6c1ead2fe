// Stand-in for the device's media decoder behind MediaMetadataRetriever: size and duration are read from the file itself (MediaFacts), a frame is one opaque plain colour at the video's size (no pictures are decoded).
package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverFile {
    private MediaFacts facts;

    /** As the device: a file that is not there is refused; any other file is probed when asked. */
    @Implementation
    protected void setDataSource(String path) {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException(path + " does not exist");
        }
        facts = MediaFacts.read(path);
    }

    /** Width, height (videos) and duration in ms (videos and sounds); null for any other key or file, as the device answers. */
    @Implementation
    protected String extractMetadata(int keyCode) {
        boolean video = facts != null && facts.type == MediaFacts.VIDEO;
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video ? String.valueOf(facts.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video ? String.valueOf(facts.height) : null;
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return video || facts != null && facts.type == MediaFacts.AUDIO ? String.valueOf(Math.round(facts.duration * 1000)) : null;
            default:
                return null;
        }
    }

    /** Any time of a video gives an opaque frame of its size in one plain colour; a file with no picture gives null. */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (facts == null || facts.type != MediaFacts.VIDEO) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(facts.width, facts.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(0x45, 0x7B, 0x9D));
        return frame;
    }
}
