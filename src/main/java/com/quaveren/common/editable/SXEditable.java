package com.quaveren.common.editable;

/**
 * An editable item of a template: a group or a property, with the id and name the engine gave it.
 */
public abstract class SXEditable {
    protected String mId;
    protected String mName;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public abstract boolean isGroup();
}
