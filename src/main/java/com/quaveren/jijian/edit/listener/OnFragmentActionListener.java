/*
 * Callbacks for a track being removed or selected, selection carrying a withEffect flag.
 */
package com.quaveren.jijian.edit.listener;

import com.quaveren.sxedit.SXTrack;

public interface OnFragmentActionListener {
    void onTrackRemove(SXTrack removeTrack);

    void onTrackSelect(SXTrack selectedTrack, boolean withEffect);
}
