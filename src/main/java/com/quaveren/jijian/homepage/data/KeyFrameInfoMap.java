/*
 * Maps integer keys to key frame bean lists; the map starts null.
 */
package com.quaveren.jijian.homepage.data;

import com.quaveren.jijian.edit.data.KeyFrameBean;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyFrameInfoMap {
    public HashMap<Integer, ArrayList<KeyFrameBean>> info;
}
