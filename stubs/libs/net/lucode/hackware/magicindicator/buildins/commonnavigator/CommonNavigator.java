// Stand-in for MagicIndicator's CommonNavigator: a scrollable row of adapter-made titles that follows the pager.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

public class CommonNavigator extends FrameLayout {

    private final HorizontalScrollView mScrollView;
    private final FrameLayout mContent;
    private final LinearLayout mTitleContainer;
    private final List<IPagerTitleView> mTitles = new ArrayList<>();
    private CommonNavigatorAdapter mAdapter;
    private IPagerIndicator mIndicator;
    private int mSelected = -1;
    private int mLastPosition = -1;
    private float mLastOffset;

    public CommonNavigator(Context context) {
        super(context);
        mScrollView = new HorizontalScrollView(context);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mScrollView.setFillViewport(true);
        mContent = new FrameLayout(context);
        mTitleContainer = new LinearLayout(context);
        mTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTitleContainer.setGravity(Gravity.CENTER_VERTICAL);
        mContent.addView(mTitleContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mScrollView.addView(mContent, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Unlike the library, no data-set observer is registered and this adapter has no
     * notifyDataSetChanged, so titles are rebuilt only here, once attached, or on attach.
     */
    public void setAdapter(CommonNavigatorAdapter adapter) {
        mAdapter = adapter;
        if (getParent() != null) {
            buildTitles();
        }
    }

    /** Called by MagicIndicator.setNavigator: makes the titles and selects the first. */
    public void onAttachToMagicIndicator() {
        buildTitles();
    }

    private void buildTitles() {
        mTitleContainer.removeAllViews();
        mTitles.clear();
        if (mIndicator instanceof View) {
            mContent.removeView((View) mIndicator);
        }
        mIndicator = null;
        mSelected = -1;
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = mAdapter.getTitleView(getContext(), i);
            mTitles.add(title);
            if (title instanceof View) {
                mTitleContainer.addView((View) title,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
        // The indicator is given no title positions here, whereas the library first hands its
        // indicator the titles' position data before it draws.
        mIndicator = mAdapter.getIndicator(getContext());
        if (mIndicator instanceof View) {
            // drawn under the titles
            mContent.addView((View) mIndicator, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (count > 0) {
            select(0);
        }
    }

    private void select(int index) {
        if (index < 0 || index >= mTitles.size() || index == mSelected) {
            return;
        }
        int total = mTitles.size();
        for (int i = 0; i < total; i++) {
            if (i == index) {
                mTitles.get(i).onSelected(i, total);
            } else if (i == mSelected || mSelected < 0) {
                mTitles.get(i).onDeselected(i, total);
            }
        }
        mSelected = index;
        final View selected = mTitleContainer.getChildAt(index);
        if (selected != null) {
            // The row scrolls only when a page is selected, centring that title; the library by
            // default also follows the drag in onPageScrolled and offers an adjust mode that
            // spreads titles over the width.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // centre the selected title where the row can scroll
                    int x = selected.getLeft() + selected.getWidth() / 2 - mScrollView.getWidth() / 2;
                    mScrollView.smoothScrollTo(Math.max(0, x), 0);
                }
            });
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int total = mTitles.size();
        if (position >= 0 && position < total && positionOffset > 0f) {
            boolean leftToRight = position > mLastPosition
                    || (position == mLastPosition && positionOffset >= mLastOffset);
            mTitles.get(position).onLeave(position, total, positionOffset, leftToRight);
            if (position + 1 < total) {
                mTitles.get(position + 1).onEnter(position + 1, total, positionOffset, leftToRight);
            }
        }
        mLastPosition = position;
        mLastOffset = positionOffset;
        if (mIndicator != null) {
            mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageSelected(int position) {
        select(position);
        if (mIndicator != null) {
            mIndicator.onPageSelected(position);
        }
    }

    public void onPageScrollStateChanged(int state) {
        if (mIndicator != null) {
            mIndicator.onPageScrollStateChanged(state);
        }
    }
}
