package com.quaveren.jijian.standardtemplate.widget;

import com.quaveren.jijian.standardtemplate.model.MediaUiModel;
import com.quaveren.jijian.standardtemplate.model.TextUiModel;

/**
 * What a tapped asset on a TemplateView asks of its screen.
 */
public interface AssetDelegate {
    void pickMedia(MediaUiModel model);

    void editText(TextUiModel model);

    String getDefaultFontFile();
}
