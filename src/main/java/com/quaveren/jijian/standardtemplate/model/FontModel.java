/*
 * Pairs a font's display name with either a ready Typeface or a font file path. getTypeface loads
 * the file on first use and caches it for later calls.
 */
package com.quaveren.jijian.standardtemplate.model;

import android.graphics.Typeface;

public class FontModel {
    public String name;
    public String path;
    private Typeface typeface;

    public FontModel(String name, Typeface typeface) {
        this.name = name;
        this.typeface = typeface;
    }

    public FontModel(String name, String path) {
        this.path = path;
        this.name = name;
    }

    public FontModel(String path) {
        this.path = path;
        // file name without directory and extension
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        int dotIndex = fileName.lastIndexOf('.');
        this.name = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
    }


    public Typeface getTypeface() {
        // A font built from a Typeface has no path, so this load only runs for path-based fonts.
        if (typeface == null) {
            typeface = Typeface.createFromFile(path);
        }
        return typeface;
    }
}
