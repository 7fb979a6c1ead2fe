// Stand-in for Matisse's Item (com.zhihu.matisse.internal.entity): one picture or video the picker lists.
package com.zhihu.matisse.internal.entity;

import android.net.Uri;

import com.zhihu.matisse.MimeType;

public class Item {

    public final Uri uri;
    /** The file's path on the storage; this is what the picker returns. */
    public final String path;
    public final String mimeType;
    /** Length of a video in milliseconds; 0 when not known or for a picture. */
    public final long duration;

    public Item(Uri uri, String path, String mimeType, long duration) {
        this.uri = uri;
        this.path = path;
        this.mimeType = mimeType;
        this.duration = duration;
    }

    public boolean isVideo() {
        return MimeType.isVideo(mimeType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Item && ((Item) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
