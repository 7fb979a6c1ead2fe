/*
 * Collects the track beans that share one level under an ID. trackBeans starts as an empty list,
 * never null.
 */
package com.quaveren.jijian.edit.data;

import java.util.ArrayList;
import java.util.List;

public class EffectGroup {
    public int level;
    public String id;
    public List<TrackBean> trackBeans = new ArrayList<>();

    public EffectGroup(int level, String id) {
        this.level = level;
        this.id = id;
    }
}
