package com.quaveren.sxedit.types;

/**
 * value is the native resource type code; SXResource also reads the native code back as an index
 * into values(), so value equals the ordinal.
 */
public enum SXResourceType {
    MediaFile(0), Filter(1), Sticker(2), TextAnimation(3), TrackAnimation(4), VideoEffect(5);

    public final int value;

    SXResourceType(int value) {
        this.value = value;
    }
}
