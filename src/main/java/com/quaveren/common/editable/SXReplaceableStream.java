package com.quaveren.common.editable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SXReplaceableStream {
    private String mSourcePath;
    private String mSourceJson;
    private List<String> mStreamPaths;

    /**
     * The varargs are copied into a new mutable list, so editing the list does not touch the
     * caller's array. No paths gives an empty list.
     */
    public SXReplaceableStream(String sourcePath, String sourceJson, String... streamPaths) {
        mSourcePath = sourcePath;
        mSourceJson = sourceJson;
        mStreamPaths = new ArrayList<>(Arrays.asList(streamPaths));
    }

    public String getSourcePath(){
        return mSourcePath;
    }

    public String getSourceJson() {
        return mSourceJson;
    }

    public List<String> getStreamPaths(){
        return mStreamPaths;
    }
}
