// Stand-in for MagicIndicator's CommonNavigatorAdapter: supplies the titles (and optional indicator) of a CommonNavigator.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    /** May return null: then the selected title is marked only by the title views themselves. */
    public abstract IPagerIndicator getIndicator(Context context);
}
