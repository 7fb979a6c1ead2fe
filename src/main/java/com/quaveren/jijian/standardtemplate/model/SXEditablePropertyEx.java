/*
 * Wraps an editable property with group and index numbers; TitleItemAdapter shows the property's
 * name, and setItem replaces the property in place.
 */
package com.quaveren.jijian.standardtemplate.model;

import com.quaveren.common.editable.SXEditableProperty;

public class SXEditablePropertyEx {

    public SXEditableProperty property;
    public int group;
    public int index;

    public  SXEditablePropertyEx (SXEditableProperty property, int group, int index) {
        this.property = property;
        this.group = group;
        this.index = index;
    }
}
