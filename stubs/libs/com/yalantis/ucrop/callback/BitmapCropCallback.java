// Stand-in for uCrop's BitmapCropCallback (com.yalantis.ucrop.callback): told when the cropped image is written.
package com.yalantis.ucrop.callback;

import android.net.Uri;

public interface BitmapCropCallback {

    /** resultUri is the output given to setImageUri; offsets are in the source image's pixels. */
    void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(Throwable t);
}
