/*
 * Ties a Subtitle to an index and a resource path, held in public mutable fields.
 */
package com.quaveren.jijian.dynamictemplate.data;

public class SubtitleItem {
    public int index;
    public String resourcePath;
    public Subtitle subtitle;

    public SubtitleItem(int index, String resourcePath, Subtitle subtitle) {
        this.index = index;
        this.resourcePath = resourcePath;
        this.subtitle = subtitle;
    }
}
