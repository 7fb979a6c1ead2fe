// Stand-in for the engine's media probing and muxing: facts read from the files themselves, and a minimal MP4 writer.
package stubs.engine;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * What a media file is: type (codes are the SXFileType ordinals), size in pixels, duration in
 * seconds. Images (told by their first bytes) by BitmapFactory bounds; MP4/M4A/MOV from the mvhd and tkhd boxes; MP3 by
 * walking its frame headers; AAC by walking its ADTS frames.
 */
public final class MediaFacts {
    public static final int UNKNOWN = 0, IMAGE = 1, VIDEO = 2, AUDIO = 3;

    public final int type;
    public final int width;
    public final int height;
    public final double duration;

    private MediaFacts(int type, int width, int height, double duration) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    public static MediaFacts read(String path) {
        MediaFacts unknown = new MediaFacts(UNKNOWN, 0, 0, 0);
        if (path == null || !new File(path).isFile()) {
            return unknown;
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] head = new byte[12];
            int n = f.read(head);
            if (n >= 8 && new String(head, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) {
                return readMp4(f);
            }
            MediaFacts audio = readMpegAudio(f);
            if (audio != null) {
                return audio;
            }
            if (!picture(new String(head, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1))) {
                return unknown; // the host's decoder would give any file (config.json too) a size
            }
        } catch (IOException e) {
            return unknown;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth > 0 && o.outHeight > 0) {
            return new MediaFacts(IMAGE, o.outWidth, o.outHeight, 0);
        }
        return unknown;
    }

    /** PNG, JPEG, GIF, BMP or WebP by the file's first bytes. */
    private static boolean picture(String head) {
        return head.startsWith("\u0089PNG") || head.startsWith("\u00ff\u00d8") || head.startsWith("GIF8") || head.startsWith("BM")
                || head.startsWith("RIFF") && head.startsWith("WEBP", 8);
    }

    // ---- MP4 ----

    private static MediaFacts readMp4(RandomAccessFile f) throws IOException {
        long[] moov = findBox(f, 0, f.length(), "moov");
        if (moov == null) {
            return new MediaFacts(UNKNOWN, 0, 0, 0);
        }
        double duration = 0;
        long[] mvhd = findBox(f, moov[0], moov[1], "mvhd");
        if (mvhd != null) {
            f.seek(mvhd[0]);
            int version = f.readUnsignedByte();
            f.skipBytes(3);
            long timescale, dur;
            if (version == 1) {
                f.skipBytes(16);
                timescale = f.readInt() & 0xFFFFFFFFL;
                dur = f.readLong();
            } else {
                f.skipBytes(8);
                timescale = f.readInt() & 0xFFFFFFFFL;
                dur = f.readInt() & 0xFFFFFFFFL;
            }
            if (timescale > 0) {
                duration = (double) dur / timescale;
            }
        }
        int width = 0, height = 0;
        long pos = moov[0];
        long[] trak;
        while ((trak = findBox(f, pos, moov[1], "trak")) != null) {
            pos = trak[1];
            long[] tkhd = findBox(f, trak[0], trak[1], "tkhd");
            if (tkhd == null) {
                continue;
            }
            f.seek(tkhd[0]);
            int version = f.readUnsignedByte();
            f.skipBytes(3 + (version == 1 ? 32 : 20) + 16);
            int[] m = new int[9];
            for (int i = 0; i < 9; i++) {
                m[i] = f.readInt();
            }
            int w = f.readInt() >>> 16;
            int h = f.readInt() >>> 16;
            if (w > 0 && h > 0) {
                // a 90/270 degree display matrix (a == 0) shows the frame turned
                boolean turned = m[0] == 0 && m[1] != 0;
                width = turned ? h : w;
                height = turned ? w : h;
                break;
            }
        }
        return new MediaFacts(width > 0 ? VIDEO : AUDIO, width, height, duration);
    }

    /** {start of payload, end of box} of the first box of that type in [from, to) */
    private static long[] findBox(RandomAccessFile f, long from, long to, String type) throws IOException {
        long pos = from;
        while (pos + 8 <= to) {
            f.seek(pos);
            long size = f.readInt() & 0xFFFFFFFFL;
            byte[] t = new byte[4];
            f.readFully(t);
            int header = 8;
            if (size == 1) {
                size = f.readLong();
                header = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < header) {
                return null;
            }
            if (new String(t, StandardCharsets.ISO_8859_1).equals(type)) {
                return new long[]{pos + header, Math.min(pos + size, to)};
            }
            pos += size;
        }
        return null;
    }

    // ---- MP3 / AAC ----

    private static final int[][] MP3_BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // V1 L1
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // V1 L2
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // V1 L3
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // V2 L1
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};        // V2 L2/L3
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** Sums the frames of an MP3 (after any ID3v2 tag) or an ADTS AAC stream; null if neither. */
    private static MediaFacts readMpegAudio(RandomAccessFile f) throws IOException {
        long pos = 0;
        boolean tagged = false;
        f.seek(0);
        byte[] id3 = new byte[10];
        if (f.read(id3) == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
            tagged = true;
            pos = 10 + (((id3[6] & 0x7F) << 21) | ((id3[7] & 0x7F) << 14) | ((id3[8] & 0x7F) << 7) | (id3[9] & 0x7F));
        }
        long len = f.length();
        double seconds = 0;
        int frames = 0;
        byte[] h = new byte[7];
        while (pos + 4 <= len) {
            f.seek(pos);
            int n = f.read(h);
            if (n < 4 || (h[0] & 0xFF) != 0xFF || (h[1] & 0xE0) != 0xE0) {
                if (frames == 0 && tagged && pos < 64 * 1024) {
                    pos++; // padding after the tag: look for the first frame
                    continue;
                }
                break;
            }
            int layerBits = (h[1] >> 1) & 3;
            int frameLength;
            if (layerBits == 0) {
                // ADTS: 12-bit sync, layer 00
                int rateIndex = (h[2] >> 2) & 0xF;
                if (n < 7 || rateIndex >= ADTS_RATES.length) break;
                frameLength = ((h[3] & 0x3) << 11) | ((h[4] & 0xFF) << 3) | ((h[5] & 0xE0) >> 5);
                int blocks = (h[6] & 0x3) + 1;
                seconds += 1024.0 * blocks / ADTS_RATES[rateIndex];
            } else {
                int versionBits = (h[1] >> 3) & 3; // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5
                int layer = 4 - layerBits;         // 1..3
                int bitrateIndex = (h[2] >> 4) & 0xF;
                int rateIndex = (h[2] >> 2) & 3;
                if (versionBits == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) break;
                boolean v1 = versionBits == 3;
                int rate = new int[]{44100, 48000, 32000}[rateIndex] / (v1 ? 1 : versionBits == 2 ? 2 : 4);
                int table = v1 ? layer - 1 : (layer == 1 ? 3 : 4);
                int bitrate = MP3_BITRATES[table][bitrateIndex] * 1000;
                int padding = (h[2] >> 1) & 1;
                int samples;
                if (layer == 1) {
                    frameLength = (12 * bitrate / rate + padding) * 4;
                    samples = 384;
                } else if (layer == 3 && !v1) {
                    frameLength = 72 * bitrate / rate + padding;
                    samples = 576;
                } else {
                    frameLength = 144 * bitrate / rate + padding;
                    samples = 1152;
                }
                seconds += (double) samples / rate;
            }
            if (frameLength < 7) break;
            frames++;
            pos += frameLength;
        }
        return frames > 1 ? new MediaFacts(AUDIO, 0, 0, seconds) : null;
    }

    // ---- writer ----

    /**
     * Writes an MP4 with no samples whose mvhd and tkhd carry the duration and frame size, so that
     * read() gives them back.
     */
    public static void writeMp4(String path, double durationSeconds, int width, int height) throws IOException {
        long dur = Math.round(durationSeconds * 1000);
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        d.writeInt(0);            // version, flags
        d.writeInt(0);
        d.writeInt(0);            // creation, modification
        d.writeInt(1000);         // timescale
        d.writeInt((int) dur);
        d.writeInt(0x00010000);   // rate
        d.writeShort(0x0100);     // volume
        d.write(new byte[10]);
        writeMatrix(d);
        d.write(new byte[24]);
        d.writeInt(2);            // next track id
        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        d = new DataOutputStream(tkhd);
        d.writeInt(3);            // version 0, enabled + in movie
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(1);            // track id
        d.writeInt(0);
        d.writeInt((int) dur);
        d.write(new byte[8]);
        d.writeShort(0);          // layer
        d.writeShort(0);          // alternate group
        d.writeShort(0);          // volume
        d.writeShort(0);
        writeMatrix(d);
        d.writeInt(width << 16);
        d.writeInt(height << 16);
        byte[] trak = box("trak", box("tkhd", tkhd.toByteArray()));
        byte[] moov = box("moov", concat(box("mvhd", mvhd.toByteArray()), trak));
        ByteArrayOutputStream ftyp = new ByteArrayOutputStream();
        d = new DataOutputStream(ftyp);
        d.writeBytes("isom");
        d.writeInt(512);
        d.writeBytes("isomiso2mp41");
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", ftyp.toByteArray()));
            out.write(moov);
        }
    }

    private static void writeMatrix(DataOutputStream d) throws IOException {
        int[] m = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : m) {
            d.writeInt(v);
        }
    }

    private static byte[] box(String type, byte[] payload) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(payload.length + 8);
        d.writeBytes(type);
        d.write(payload);
        return b.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
