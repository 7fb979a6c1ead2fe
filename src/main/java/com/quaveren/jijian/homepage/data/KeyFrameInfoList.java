/*
 * Wraps one list of key frame beans; the list starts null.
 */
package com.quaveren.jijian.homepage.data;

import com.quaveren.jijian.edit.data.KeyFrameBean;

import java.util.ArrayList;

public class KeyFrameInfoList {
    public ArrayList<KeyFrameBean> info;
}
