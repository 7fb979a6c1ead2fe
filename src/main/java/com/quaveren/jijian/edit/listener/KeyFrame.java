/*
 * Declares keyframe operations: adding, reading and deleting keyframes, selecting an item on a
 * main track by id, syncing scroll position and reversing.
 */
package com.quaveren.jijian.edit.listener;

import com.quaveren.jijian.edit.data.KeyFrameBean;

import java.util.ArrayList;

public interface KeyFrame {
    void reverseKeyFrame();
    void selectItem(int pos, String mainTrackId);
    void setIfReverse(boolean isReverse);
    ArrayList<KeyFrameBean> getAllKeyFrame();
    KeyFrameBean getCurrentKeyFrame();
    KeyFrameBean addKeyFrame();
    void setMainTrackScrollX(int x);
    void deleteAllKeyFrame();

    void deleteCurrentKeyFrame();
}
