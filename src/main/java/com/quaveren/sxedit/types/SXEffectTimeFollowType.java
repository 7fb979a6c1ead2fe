/*
 * Ways an effect's timing can follow its target, given as constants.
 */
package com.quaveren.sxedit.types;

public enum SXEffectTimeFollowType {
    FOLLOW_START, FOLLOW_END, FOLLOW_WHOLE_PROCESS, FOLLOW_DISPLAY_TIME
}
