/*
 * Callback that passes on the ActionItem that was clicked.
 */
package com.quaveren.jijian.edit.listener;

import com.quaveren.jijian.edit.data.ActionItem;

public interface OnActionClickListener {
    void onActionClick(ActionItem action);
}
