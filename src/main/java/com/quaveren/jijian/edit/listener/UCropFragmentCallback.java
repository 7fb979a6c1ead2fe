/*
 * Crop callbacks: toggles a loader and delivers the MyUCropFragment.UCropResult when done.
 */
package com.quaveren.jijian.edit.listener;

import com.quaveren.jijian.edit.fragment.clip.MyUCropFragment;

public interface UCropFragmentCallback {
    void loadingProgress(boolean showLoader);
    void onCropFinish(MyUCropFragment.UCropResult result);
}
