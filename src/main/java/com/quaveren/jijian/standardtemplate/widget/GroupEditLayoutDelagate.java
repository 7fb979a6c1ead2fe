/*
 * Operations for a group row: setting its title and controlling its action button.
 */
package com.quaveren.jijian.standardtemplate.widget;

import android.view.View;

public interface GroupEditLayoutDelagate {
    void setTitle(String title);
    void enableButton(boolean enable);
    void setButtonListener(View.OnClickListener listener);
    void hideButton();
}
