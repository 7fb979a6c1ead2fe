package com.quaveren.common.editable;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keyframes live in a TreeMap, so iteration runs in ascending key order.
 */
public class SXStreamData<T> {
    private T mDefaultValue;
    private final Map<Long, SXKeyframeData<T>> mKeyframes = new TreeMap<>();
    private DataType mDataType = DataType.NO_DATA;

    public T getDefaultValue(){
        return mDefaultValue;
    }

    public DataType getType(){
        return mDataType;
    }

    public Map<Long, SXKeyframeData<T>> getKeyframes() {
        return mKeyframes;
    }

    /**
     * Unchecked cast with no runtime check. A wrong E fails later with ClassCastException where a
     * value is read.
     */
    @SuppressWarnings("unchecked")
    public <E> SXStreamData<E> get(){
        return (SXStreamData<E>) this;
    }

    public enum DataType {
        NO_DATA(0),
        ThreeD(2),
        TwoD(4),
        OneD(5),
        COLOR(6),
        STRING(60);

        private final int mValue;
        DataType(int v) {
            mValue = v;
        }
        /**
         * An exact code match wins. Otherwise 1 maps to ThreeD and 3 to TwoD. For example get(4)
         * is TwoD, get(3) is TwoD, get(7) is NO_DATA.
         */
        static DataType get(int value) {
            for (DataType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            if (value == 0x1)
                return ThreeD;
            if (value == 0x3)
                return TwoD;
            return NO_DATA;
        }
        public int getValue() {
            return mValue;
        }
    }
}
