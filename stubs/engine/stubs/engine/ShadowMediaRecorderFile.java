// Stand-in for the device's microphone and AAC encoder: a recording writes its output file, silent ADTS AAC frames for as long as it ran.
package stubs.engine;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorderFile extends ShadowMediaRecorder {
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        if (getOutputPath() == null) {
            return;
        }
        // 44.1 kHz mono AAC LC: 1024 samples a frame
        long frames = Math.max(1, (SystemClock.uptimeMillis() - startedAt) * 44100 / 1024 / 1000);
        byte[] frame = new byte[9];
        int length = frame.length;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;                                  // MPEG-4, layer 0, no CRC
        frame[2] = (byte) ((1 << 6) | (4 << 2));                 // LC, 44100 Hz, channels 0b001 -> high bit 0
        frame[3] = (byte) ((1 << 6) | ((length >> 11) & 0x3));   // one channel
        frame[4] = (byte) ((length >> 3) & 0xFF);
        frame[5] = (byte) (((length & 0x7) << 5) | 0x1F);        // buffer fullness 0x7FF
        frame[6] = (byte) 0xFC;                                  // one raw block
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            for (long i = 0; i < frames; i++) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
