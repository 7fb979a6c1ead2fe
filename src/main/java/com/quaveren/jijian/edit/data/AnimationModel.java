/*
 * Describes one animation by resource name and ID. type holds ENTER, EXIT or LOOP.
 */
package com.quaveren.jijian.edit.data;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AnimationModel {
    /**
     * Type lists the allowed values for lint checks only, because its source retention leaves
     * nothing at run time.
     */
    @IntDef({ENTER, EXIT, LOOP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type{}
    public static final int ENTER = 0;

    public static final int EXIT = 1;

    public static final int LOOP = 2;

    public int type;

    public String resName;
    public String id;
}
