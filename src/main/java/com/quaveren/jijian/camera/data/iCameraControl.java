package com.quaveren.jijian.camera.data;

/**
 * What a camera screen offers to the panels it hosts.
 */
public interface iCameraControl {

    void addSticker(String sticker);

    void hideDetailFragment();
}
