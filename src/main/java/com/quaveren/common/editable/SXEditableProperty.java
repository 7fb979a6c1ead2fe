package com.quaveren.common.editable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has only a private constructor. Default, min and max share the type parameter T.
 */
public class SXEditableProperty<T> extends SXEditable {
    private SXStreamData.DataType mDataType;
    private String mStreamPath;
    private int mControlType;
    private boolean m2D;
    private T mDefaultValue;
    private T mMaxValue;
    private T mMinValue;
    private Map<String, String> mMenus = new LinkedHashMap<>();

    private SXEditableProperty(){
    }

    public SXStreamData.DataType getDataType() {
        return mDataType;
    }

    public String getStreamPath() {
        return mStreamPath;
    }

    public int getControlType() {
        return mControlType;
    }

    public boolean is2D() {
        return m2D;
    }

    public T getDefaultValue() {
        return mDefaultValue;
    }

    public T getMaxValue() {
        return mMaxValue;
    }

    public T getMinValue() {
        return mMinValue;
    }

    /**
     * Returns the live map. LinkedHashMap keeps menu entries in insertion order.
     */
    public Map<String, String> getMenus() {
        return mMenus;
    }

    @Override
    public boolean isGroup() {
        return false;
    }
}
