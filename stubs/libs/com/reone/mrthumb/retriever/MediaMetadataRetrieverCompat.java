// Stand-in for MrThumb's MediaMetadataRetrieverCompat (com.reone.mrthumb): hands on to Android's MediaMetadataRetriever.
package com.reone.mrthumb.retriever;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class MediaMetadataRetrieverCompat {

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    /** The file path of the video to read frames from. */
    public void setMediaDataSource(String path) {
        retriever.setDataSource(path);
    }

    /** The frame at timeUs microseconds; option is one of MediaMetadataRetriever.OPTION_*. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        return retriever.getFrameAtTime(timeUs, option);
    }

    /** Frees the retriever; it reads no more frames after this. */
    public void release() {
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}
