/*
 * Describes one entry in an action menu: a label plus either a drawable resource ID or a source
 * path. actionType tells click handlers which of those two fields to read.
 */
package com.quaveren.jijian.edit.data;

public class ActionItem {
    public String actionName;
    public int iconResId;
    public String srcPath;

    //动作类型
    public String actionType;
    /**
     * These two values are the usual actionType tags. The two-argument constructor picks resId,
     * and the label-only constructor picks text with iconResId left at 0.
     */
    public static final String resId = "resId";
    public static final String text = "text";

    public String id;

    public ActionItem(String actionName, int iconResId, String actionType) {
        this.actionName = actionName;
        this.iconResId = iconResId;
        this.actionType = actionType;
    }
    public ActionItem(String actionName, String srcPath, String actionType) {
        this.actionName = actionName;
        this.srcPath = srcPath;
        this.actionType = actionType;
    }
    public ActionItem(String actionName, int iconResId) {
        this.actionName = actionName;
        this.iconResId = iconResId;
        this.actionType = resId;
    }

    public ActionItem(String actionName) {
        this.actionName = actionName;
        this.iconResId = 0;
        this.actionType = text;
    }
}
