/*
 * Holds a subtitle string together with an integer type code.
 */
package com.quaveren.jijian.dynamictemplate.data;

public class Subtitle {
    public int type;
    public String str;

    public Subtitle(int type, String str) {
        this.type = type;
        this.str = str;
    }
}
