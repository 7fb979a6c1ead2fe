/*
 * Provides timeline helpers through one lazily created shared instance: converting between track
 * duration and pixel width, reading a local video's length, fetching square thumbnails, joining
 * frames into a strip and writing a PNG. The instance also keeps the main track's horizontal
 * scroll offset so separate views can share it, and forwards duration changes to
 * TrackActionManager.
 */
package com.quaveren.jijian.edit.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.Size;

import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.ScreenUtil;
import com.quaveren.jijian.utils.VideoFrameRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TrackUtil {
    private static TrackUtil instance;
    private int mainTrackScrollX = 0;    //主轨道

    private TrackUtil() {
    }

    public static TrackUtil getInstance() {
        if (instance == null) {
            instance= new TrackUtil();
        }
        return instance;
    }

    /**
     * 获得轨道所对应的宽度
     */
    public int getDurationWidth(double duration) {
        Paint paint = new Paint();
        paint.setTextSize(ScreenUtil.INSTANCE.dp2px(9));
        double textSize = paint.measureText("00:00");
        //计算规则
        double width = 1.0 * duration * (textSize + TrackConfig.THUMB_WIDTH) / 2;
        return (int) (width);
    }

    /**
     * 根据长度来返回时间（秒）
     */
    public double getDurationByLength(double length) {
        //计算规则
        Paint paint = new Paint();
        paint.setTextSize(ScreenUtil.INSTANCE.dp2px(9));
        double textSize = paint.measureText("00:00");
        // Inverse of getDurationWidth: 180px with the same 30px label and 150px thumbnail gives
        // 180 / 180 * 2 = 2; because getDurationWidth truncates to int, a round trip can lose a
        // fraction.
        double duration = (length / (textSize + TrackConfig.THUMB_WIDTH)) * 2;
        return duration;
    }

    /**
     * 获取本地视频的时长
     */
    public double getLocalVideoDuration(String video) {
        MediaMetadataRetriever retr = null;
        try {
            retr = new MediaMetadataRetriever();
            retr.setDataSource(video);
            // METADATA_KEY_DURATION is reported in milliseconds, so the result is in milliseconds.
            String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration = Integer.parseInt(time);
            return duration;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a missing key that makes parseInt fail, yields 0 rather than
            // an exception.
            return 0;
        } finally {
            if (retr != null) {
                try {
                    retr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void getVideoBitmap(String path, final int thumbWidth, int frameIntervalMs, VideoFrameRetriever.FrameCallback callback) {
        VideoFrameRetriever retriever = new VideoFrameRetriever(path);
        retriever.setIntervalMs(frameIntervalMs);
        // Frames are requested as squares of thumbWidth on each side, and the callback runs on the
        // shared bitmap executor.
        retriever.setThumbSize(new Size(thumbWidth, thumbWidth));
        retriever.setFrameCallback(callback, AppExecutors.getInstance().getBitmapExecutor());
        retriever.start();
    }

    public Bitmap add2Bitmap(Bitmap[] bitmaps, int height, int frameWidth) {
        // One frameWidth slot per input bitmap; an empty array gives width 0, which
        // Bitmap.createBitmap rejects with IllegalArgumentException.
        Bitmap result = Bitmap.createBitmap(frameWidth * (bitmaps.length), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < bitmaps.length; i++) {
            // Null or recycled entries leave their slot transparent; others are drawn at their own
            // size without scaling.
            if (bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                canvas.drawBitmap(bitmaps[i], i * frameWidth, 0, null);
            }
        }
        return result;
    }

    public int getMainTrackScrollX() {
        return mainTrackScrollX;
    }

    public void setMainTrackScrollX(int mainTrackScrollX) {
        this.mainTrackScrollX = mainTrackScrollX;
    }

    public void updateMaxTrackDuration(int index, double totalDuration, boolean isDelete) {
        // Requires ActionManager's listener to be set, since the longest duration is read through
        // it on each call.
        double longestDuration = ActionManager.getInstance().getListener().getEditManager().getDuration();
        TrackActionManager.getInstance().updateMaxDuration(longestDuration, isDelete);
    }

    public static Bitmap saveBitmapToPng(Bitmap bitmap, String picName) {
        // Only names ending in .png or .PNG are accepted; anything else throws
        // IllegalArgumentException before any file is touched.
        if (picName.endsWith(".png") || picName.endsWith(".PNG")) {
            File file = new File(picName);
            // An existing file is deleted first; write errors are only printed, and the same
            // bitmap is returned either way.
            if (file.exists())
                file.delete();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            } catch(IOException ex) {
                ex.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch(IOException i) {
                        i.printStackTrace();
                    }
                }
            }
        } else
            throw new IllegalArgumentException();
        return bitmap;
    }
}
