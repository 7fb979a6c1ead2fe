// Stand-in for the Matisse fork's GlideUtils (com.zhihu.matisse.internal.utils): plain Glide loads.
package com.zhihu.matisse.internal.utils;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideUtils {

    /** Loads the picture (a video shows a frame) into the view, scaled by the view's scale type. */
    public static void loadPicNormal(ImageView imageView, Uri uri) {
        Glide.with(imageView).load(uri).into(imageView);
    }
}
