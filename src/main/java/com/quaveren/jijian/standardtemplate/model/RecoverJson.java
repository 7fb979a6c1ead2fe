/*
 * Field holder for one layer's saved state: font, stroke and fill values, text, main file,
 * matting, video and mute flags, a transform matrix and a clip start.
 */
package com.quaveren.jijian.standardtemplate.model;

public class RecoverJson {
    public String font;
    public String strokeColor;
    public String fill;
    public float strokeWidth;
    public String text;
    public String main_file;
    public boolean ifMatting;
    public boolean ifVideo;
    public boolean mMute;
    public float[] mMatrix;
    public float clip_start;
}
