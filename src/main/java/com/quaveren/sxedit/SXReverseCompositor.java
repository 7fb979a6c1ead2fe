package com.quaveren.sxedit;

import java.io.IOException;

public class SXReverseCompositor {
    /**
     * Writes the reversed video of inputPath to outputPath; blocks until done.
     */
    public static void reverseVideo(String inputPath, String outputPath) throws IOException {
        if (!nReverseVideo(inputPath, outputPath)) {
            throw new IOException("reverse failed: " + inputPath);
        }
    }

    private static native boolean nReverseVideo(String inputPath, String outputPath);
}
