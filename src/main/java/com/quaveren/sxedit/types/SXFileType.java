package com.quaveren.sxedit.types;

/**
 * The native file type code is the ordinal. Video and Audio are the codes the engine gives to
 * files that are not images.
 */
public enum SXFileType {
    UnknownFile, Image, Video, Audio
}
