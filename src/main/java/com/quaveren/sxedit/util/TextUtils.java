/*
 * Treats a null string and a zero-length string alike as empty.
 */
package com.quaveren.sxedit.util;

public class TextUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
