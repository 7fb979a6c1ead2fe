// Stand-in for Matisse's GlideEngine (com.zhihu.matisse.engine.impl): loads the picker's pictures with Glide.
package com.zhihu.matisse.engine.impl;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zhihu.matisse.internal.utils.GlideUtils;

public class GlideEngine {

    /** A square, centre-cropped thumbnail of size x size pixels (a video shows a frame). */
    public void loadThumbnail(ImageView imageView, int size, Uri uri) {
        Glide.with(imageView).load(uri).override(size, size).centerCrop().into(imageView);
    }

    /** The whole picture. */
    public void loadImage(ImageView imageView, Uri uri) {
        GlideUtils.loadPicNormal(imageView, uri);
    }
}
