/*
 * Static file helpers for the template code: reading a whole file as UTF-8 text, saving a bitmap
 * as PNG, and decoding an image scaled so that its longer side is at most 1280 pixels.
 */
package com.quaveren.jijian.standardtemplate.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    private static final int MAX_SIDE = 1280;

    /**
     * The whole file as UTF-8 text.
     */
    public static String readJsonFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length; if the stream ends early, the loop stops
            // and only the bytes read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes the bitmap as PNG, making the parent folder if needed.
     */
    public static void saveBitmapToPath(Bitmap bitmap, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // The mkdirs result is not checked; a folder that could not be made shows up as the
        // IOException logged below.
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The image at path with its longer side at most 1280 px, or null when path is no image.
     */
    public static Bitmap scaleImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A bounds-only decode that yields no positive size means the path is not a decodable
        // image.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles only while the halved side stays at least 1280, so the decode
        // does not drop below it: a 5000 px side uses 2 (2500) and stops before 4 (1250).
        while (longer / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Exact final resize: 2500x1875 becomes 1280x960, with each side kept at least 1.
        if (longer > MAX_SIDE) {
            float s = (float) MAX_SIDE / longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * s)),
                    Math.max(1, Math.round(bitmap.getHeight() * s)), true);
        }
        return bitmap;
    }
}
