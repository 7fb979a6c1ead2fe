package com.quaveren.jijian.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store kept across launches (login token, licence key).
 */
public class CacheHelper {

    private final SharedPreferences prefs;

    public CacheHelper(Context context) {
        prefs = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Null when nothing was stored under the key.
     */
    public String getAsString(String key) {
        return prefs.getString(key, null);
    }
}
