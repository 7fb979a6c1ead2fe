/*
 * A record stored through LitePal's LitePalSupport base class that ties an effect ID to a level
 * and a type number.
 */
package com.quaveren.jijian.edit.data;

import org.litepal.crud.LitePalSupport;

public class EffectBean extends LitePalSupport {
    public String id;
    public int level;
    public int type;

    public EffectBean(String id, int level, int type) {
        this.id = id;
        this.level = level;
        this.type = type;
    }
}
