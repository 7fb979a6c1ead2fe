package com.quaveren.common.editable;

import java.util.ArrayList;
import java.util.List;

/**
 * The private constructor means no code outside this class can create an instance.
 */
public class SXEditableGroup extends SXEditable {
    private List<SXEditable> mEditables = new ArrayList<>();
    private float mStartTime;
    private float mEndTime;

    private SXEditableGroup(){}

    /**
     * Returns the live list, so changes made by callers change the group itself.
     */
    public List<SXEditable> getEditables() {
        return mEditables;
    }

    public float getStartTime() {
        return  mStartTime;
    }

    public float getEndTime() {
        return mEndTime;
    }

    @Override
    public boolean isGroup() {
        return true;
    }
}
