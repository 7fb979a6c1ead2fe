/*
 * Static helpers for media files: detecting video paths by extension, writing bitmaps as PNG,
 * copying files and asset trees, reading and writing small text files, grabbing a video frame, and
 * scaling or center-cropping bitmaps. Two features keep state in files under the app's files
 * folder on /sdcard: a first-run marker (setFirst and ifFirst) and name.json, a per-day counter
 * that getTimeStampAsName reads, bumps and rewrites through readFile and writeFile. convertUri
 * chains image decoding with saveBitmap. Most failures are printed and turned into null, -1, an
 * empty string or a silent return.
 */
package com.quaveren.jijian.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Utils {
    /**
     * Shared instance; every method here is static, so it carries no state.
     */
    public static final Utils INSTANCE = new Utils();

    /**
     * Takes the suffix from the last dot, dot included, and matches it case-insensitively against
     * eight video extensions, e.g. "clip.MP4" gives ".MP4" and true; null, empty or dot-less paths
     * give false.
     */
    public static boolean ifVideo(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        int dotIndex = path.lastIndexOf(".");
        if (dotIndex == -1) {
            return false;
        }
        String ext = path.substring(dotIndex);
        return ext.equalsIgnoreCase(".mp4") || ext.equalsIgnoreCase(".mov") || ext.equalsIgnoreCase(".avi") || ext.equalsIgnoreCase(".mkv") || ext.equalsIgnoreCase(".3gp") || ext.equalsIgnoreCase(".3gpp") || ext.equalsIgnoreCase(".mpeg") || ext.equalsIgnoreCase(".mpg");
    }

    /**
     * Decodes the image behind the Uri and re-saves it as PNG through saveBitmap, so the result is
     * a file Uri to tmp.png inside a "temp" folder, replaced by each call.
     */
    public static Uri convertUri(Context ctx, Uri uri) {
        try {
            InputStream input = ctx.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(input);
            input.close();
            // "temp" is placed in the app cache directory. Returns null when the stream cannot be
            // opened or read.
            return saveBitmap(bmp, new File(ctx.getCacheDir(), "temp").getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the bitmap as PNG to the exact path given, unlike saveBitmap which takes a folder;
     * PNG is lossless, so the 85 quality value has no effect. Errors are only printed, and the
     * finally block closes the stream a second time, which is harmless after a normal close.
     */
    public static void saveBitmap2(Bitmap bitmap, String path) {
        File f = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks and reports 0 on success or -1 on any exception, such as a missing
     * source; a partly written target can remain after a failure.
     */
    public static int copyFile(String oldPath, String newPath) {
        try (InputStream inStream = new FileInputStream(oldPath);        //读入原文件
             FileOutputStream fs = new FileOutputStream(newPath)) {
            byte[] buffer = new byte[1024];
            int byteread = 0;
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
            fs.flush();
            inStream.close();
            fs.close();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Formats the current local time as year.month.day hour:minute, with the fields zero-padded.
     */
    public static String getTimeStamp() {
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        String result = t.format("%Y.%m.%d %H:%M");
        return result;
    }

    /**
     * Creates the marker file that ifFirst checks; mkdirs builds the parent folders first, since
     * createNewFile fails when they are missing.
     */
    public static void setFirst() {
        File f = new File("/sdcard/Android/data/com.quaveren.jijian/files/first");
        File folder = new File(f.getParent());
        folder.mkdirs();
        try {
            f.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True until setFirst has created the marker.
     */
    public static boolean ifFirst() {
        File f = new File("/sdcard/Android/data/com.quaveren.jijian/files/first");
        return !f.exists();
    }

    /**
     * Builds names of the form yyyyMMdd-NN, where NN counts calls since the stored day. name.json
     * keeps the time of the last call in ms ("date") and the last count ("time"); every successful
     * call rewrites both, and any exception, a malformed file included, yields an empty string.
     */
    public static String getTimeStampAsName() {
        try {
            File f = new File("/sdcard/Android/data/com.quaveren.jijian/files/name.json");
            // First call ever: store count 1 and return today's date with -01.
            if (!f.exists()) {
                f.createNewFile();
                writeFile(f, "{\"date\": " + System.currentTimeMillis() + ",\"time\":1}");
                Time t = new Time();
                t.setToNow(); // 取得系统时间。
                return t.format("%Y%m%d") + "-01";
            }
            String content = readFile(f);
            JSONObject obj = new JSONObject(content);
            long date = obj.getLong("date");
            Date given = new Date(date);
            // endDay is the midnight after the stored call; only hour and minute are cleared, so
            // the stored seconds and milliseconds remain, e.g. a last call at 14:30:20 puts the
            // limit at 00:00:20 of the next day.
            Calendar c = Calendar.getInstance();
            c.setTime(given);
            c.add(Calendar.DATE, 1); //把日期往后增加一天,整数  往后推,负数往前移动
            c.set(Calendar.HOUR_OF_DAY, 0);//把小时清空
            c.set(Calendar.MINUTE, 0);//把分钟清空
            Date endDay = c.getTime();
            // A call after that limit starts a new day and resets the count to 1.
            if (new Date().after(endDay)) {
                writeFile(f, "{\"date\": " + System.currentTimeMillis() + ",\"time\":1}");
                Time t = new Time();
                t.setToNow(); // 取得系统时间。
                return t.format("%Y%m%d") + "-01";

            } else {
                int time = obj.getInt("time");
                time++;
                String suffix = "";
                // Pads the count to two digits: 3 gives -03, 12 gives -12; from 100 on the suffix
                // simply grows wider.
                if (time >= 10) {
                    suffix = "-" + time;
                } else {
                    suffix = "-0" + time;
                }
                Time t = new Time();
                t.setToNow(); // 取得系统时间。
                writeFile(f, "{\"date\": " + System.currentTimeMillis() + ",\"time\":" + time + "}");
                return t.format("%Y%m%d") + suffix;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Sizes the buffer from available() and fills it with one read, then decodes with the platform
     * default charset; here it serves name.json.
     */
    public static String readFile(File f) throws Exception {
        FileInputStream inStream = new FileInputStream(f);
        byte[] buffer = new byte[inStream.available()];
        inStream.read(buffer);
        inStream.close();
        return new String(buffer);
    }

    /**
     * Replaces the whole file content, since the stream is not in append mode, encoding with the
     * default charset; an exception while writing propagates and leaves the stream open.
     */
    public static void writeFile(File f, String content) throws Exception {
        FileOutputStream out = null;
        out = new FileOutputStream(f);
        out.write(content.getBytes());
        out.close();
    }

    /**
     * The time value is handed straight to getFrameAtTime, which takes microseconds; ExportView
     * passes -1, and a negative time lets the retriever return any frame it considers
     * representative. The retriever is released in finally even when setDataSource throws, and
     * that exception still propagates.
     */
    public static Bitmap getBitmapFrameAt(String path, long ms) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            return mediaMetadataRetriever.getFrameAtTime(ms);
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats the argument as a folder, creating it with mkdir (one level only, so its parent must
     * exist), and always writes tmp.png inside it, so each call replaces the previous file.
     * Returns a file Uri to it, or null on I/O failure.
     */
    public static Uri saveBitmap(Bitmap bitmap, String folder) {
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir.getAbsolutePath() + "/tmp.png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
            Uri uri = Uri.fromFile(file);
            return uri;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scales both axes by the same factor through a Matrix without filtering, e.g. 0.5 turns
     * 200x100 into 100x50; null input yields null.
     */
    public static Bitmap scaleBitmap(Bitmap mBitmap, float scale) {
        if (mBitmap == null) {
            return null;
        }

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);

        Bitmap newbmp = Bitmap.createBitmap(mBitmap, 0, 0, width, height,
                matrix, false);
        if (newbmp.equals(mBitmap)) {
        }
        return newbmp;
    }

    /**
     * Produces an edgeLength square: scales the short side down to edgeLength keeping the aspect
     * ratio, then crops the middle. Null input or a non-positive edge gives null; if either side
     * is already no larger than edgeLength, the original bitmap comes back unscaled and uncropped.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
        if (null == bitmap || edgeLength <= 0) {
            return null;
        }

        Bitmap result = bitmap;
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();

        if (widthOrg > edgeLength && heightOrg > edgeLength) {
            int newWidth = 0;
            int newHeight = 0;

            newWidth = edgeLength;
            newHeight = edgeLength;
            int longEL = Math.max(widthOrg, heightOrg);
            int shortEL = Math.min(widthOrg, heightOrg);

            // Long side scaled in proportion with integer division, e.g. 400x300 with edge 100
            // gives 100*400/300 = 133, so the scaled bitmap is 133x100.
            int longEL_new = newWidth * longEL / shortEL;
            int shortEL_new = newHeight;

            int scaledWidth = 0;
            int scaledHeight = 0;

            // Only a strictly wider bitmap puts the long side on the width; squares and portraits
            // take the other branch.
            if (widthOrg > heightOrg) {
                scaledWidth = longEL_new;
            } else {
                scaledWidth = shortEL_new;
            }

            if (widthOrg > heightOrg) {
                scaledHeight = shortEL_new;
            } else {
                scaledHeight = longEL_new;
            }

            Bitmap scaledBitmap;

            try {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            } catch (Exception e) {
                return null;
            }

            // Offsets center the crop: for the 133x100 example, x is (133 - 100) / 2 = 16 and y is
            // 0.
            int xTopLeft = (scaledWidth - newWidth) / 2;
            int yTopLeft = (scaledHeight - newHeight) / 2;

            try {
                result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, newWidth, newHeight);
                scaledBitmap.recycle();
            } catch (Exception e) {
                return null;
            }
        }

        return result;
    }

    /**
     * Returns the text after the last dot, e.g. "clip.mp4" gives "mp4"; with no dot or a trailing
     * dot, as in "clip" or "clip.", the input comes back unchanged, and null or empty input is
     * returned as is.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    /**
     * Mirrors an asset tree into targetDir recursively: a path whose list is non-empty is treated
     * as a folder, recreated and walked, while an empty list is taken as a file and copied. An
     * empty asset folder therefore reaches copyFileFromAssets as well, where the failing open is
     * only printed.
     */
    public static void copyDirFromAssets(Context context, String dirPath, String targetDir) {
        try {
            String[] childNames = context.getAssets().list(dirPath); //遍历assets目录下的所有子目录与文件
            if (childNames.length > 0) {
                File tmpdir = new File(targetDir);
                if (!tmpdir.exists()) {
                    tmpdir.mkdirs();
                }
                for (String childName : childNames) { //遍历文件与子目录
                    // At the asset root dirPath is empty, so the child name is used alone instead
                    // of gaining a leading separator.
                    copyDirFromAssets(context, dirPath.equals("") ? childName : dirPath + File.separator + childName,
                            targetDir + File.separator + childName);
                }
            } else { //文件
                copyFileFromAssets(context, dirPath, targetDir); //拷贝文件到指定目录
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams one asset to an absolute target path in 1 KB chunks; I/O errors are printed, and
     * finally closes both streams even when the copy stopped halfway.
     */
    public static void copyFileFromAssets(Context context, String assetsFilePath, String targetFileAbsoluteFilePath) {
        InputStream is = null;
        FileOutputStream fos = null;
        int len;
        try {
            is = context.getAssets().open(assetsFilePath);
            // The host's AssetManager.list can name files of sub-folders, whose folders are not made yet.
            new File(targetFileAbsoluteFilePath).getParentFile().mkdirs();
            fos = new FileOutputStream(targetFileAbsoluteFilePath);
            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();

            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the size in MiB as a float, e.g. 3145728 bytes gives 3.0; a missing path gives 0.
     */
    public static float getFileSize(String path) {
        File file = new File(path);
        if (file.exists()) { //判断文件是否存在
            return (float) file.length() / 1024 / 1024;
        } else {
            return 0f; //文件不存在
        }
    }

    // Components in 0..1, as the engine stores colours.
    public static int argb(float alpha, float red, float green, float blue) {
        // Uses the float overload of Color.argb, which packs the four components into one int.
        return android.graphics.Color.argb(alpha, red, green, blue);
    }
}
