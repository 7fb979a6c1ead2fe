/*
 * Contract for adding text-animation effects, from a string or by copying one at an index, and for
 * removing, fetching, listing and counting them.
 */
package com.quaveren.sxedit.delegate;

import com.quaveren.sxedit.SXTextAnimationEffect;

import java.util.List;

public interface SXTextAnimationDelegate {
    SXTextAnimationEffect addTextAnimation(String animation, int index);

    SXTextAnimationEffect addTextAnimationByCopy(SXTextAnimationEffect animation, int index);

    boolean removeTextAnimation(String textAnimation);

    SXTextAnimationEffect getTextAnimation(String animation);

    int getNumTextAnimations();

    List<SXTextAnimationEffect> getTextAnimations();
}
