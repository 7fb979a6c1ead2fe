package com.quaveren.sxedit;

import java.util.Map;

/**
 * Key/value fields the engine keeps on an object.
 */
public interface SXBase {
    void setField(String key, String value);

    String getField(String key);

    void removeField(String key);

    void clearField();

    Map<String, String> getFields();
}
