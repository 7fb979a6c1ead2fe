/*
 * Builds the tabbed template page: a ViewPager with one GridTemplateFragment per category, topped
 * by a MagicIndicator title strip. newInstance takes the category list as JSON and a list of
 * per-category item JSON strings, paired by index. initView parses the category names into
 * mDataList, creates one page per name, and only when item strings exist sets the pager adapter
 * and calls initIndicator. The indicator and pager drive each other: tapping a title selects its
 * page, and the pager's scroll callbacks are forwarded to the indicator.
 */
package com.quaveren.jijian.homepage.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quaveren.jijian.R;
import com.quaveren.jijian.base.BaseFragment;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.homepage.adapter.TemplateFragmentPagerAdapter;
import com.quaveren.jijian.utils.OkHttpPool;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

public class TemplateFragment extends BaseFragment {

    private static final String CATEGORY = "CATEGORY";
    private static final String ITEM = "ITEM";
    ViewPager viewPager;
    MagicIndicator indicator;
    TemplateFragmentPagerAdapter adapter;
    private String categoryString;
    /**
     * One JSON string per category, in the same order as the category list; entry i becomes the
     * page for mDataList entry i.
     */
    private ArrayList<String> itemString;
    private List<String> mDataList = new ArrayList<>();//指示器文本
    private List<Fragment> fragmentList = new ArrayList<>();//viewPager下面的页面

    public static TemplateFragment newInstance(String category, ArrayList<String> item) {
        TemplateFragment templateFragment = new TemplateFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY, category);
        bundle.putStringArrayList(ITEM, item);
        templateFragment.setArguments(bundle);
        return templateFragment;
    }


    @Override
    protected void initArguments(Bundle bundle) {
        categoryString = bundle.getString(CATEGORY);
        itemString = bundle.getStringArrayList(ITEM);
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_template;
    }

    @Override
    protected void initView() {
        viewPager = mRootView.findViewById(R.id.view_pager);
        adapter = new TemplateFragmentPagerAdapter(getChildFragmentManager());

        CategoryModel categoryModel = OkHttpPool.GSON_INSTANCE.fromJson(categoryString, CategoryModel.class);
        // If the category JSON does not parse to an object, the pager is left without an adapter
        // and no tabs appear.
        if (categoryModel == null) {
            return;
        }
        ListData[] listData = categoryModel.data.list == null ? new ListData[0] : categoryModel.data.list;
        // Both lists are cleared before being refilled, so running initView again does not
        // duplicate tabs or pages.
        mDataList.clear();
        for (int i = 0; i < listData.length; i++) {
            mDataList.add(listData[i].name);
        }

        // 每个分类对应一个fragment
        fragmentList.clear();
        // Pages are created by category index, so itemString needs at least as many entries as
        // there are categories. For example, three names require itemString.get(0) through get(2).
        if(itemString.size()>0){
            for (int i = 0; i < mDataList.size(); i++) {
                fragmentList.add(GridTemplateFragment.newInstance(itemString.get(i)));
            }
            // Titles and pages go to the adapter as two parallel lists of equal length.
            adapter.setData(fragmentList, mDataList);
            viewPager.setAdapter(adapter);
            initIndicator();
        }

    }


    /**
     * Must run after viewPager has its adapter: the title click handlers and page listeners below
     * use viewPager directly.
     */
    private void initIndicator() {
        indicator = mRootView.findViewById(R.id.indicator);
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // Each tab uses the item_indicator layout. Its text view gets a selected or
                // unselected background and color as the indicator reports selection changes.
                CommonPagerTitleView commonPagerTitleView = new CommonPagerTitleView(context);
                View customLayout = LayoutInflater.from(context).inflate(R.layout.item_indicator, null);
                final TextView titleText = (TextView) customLayout.findViewById(R.id.test);
                titleText.setText(mDataList.get(index));
                commonPagerTitleView.setContentView(customLayout);
                commonPagerTitleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {
                    @Override
                    public void onSelected(int index, int totalCount) {
                        titleText.setBackground(getResources().getDrawable(R.drawable.bg_corner_select));
                        titleText.setTextColor(getResources().getColor(R.color.white));
                    }

                    @Override
                    public void onDeselected(int index, int totalCount) {
                        titleText.setBackground(getResources().getDrawable(R.drawable.bg_corner_unselect));
                        titleText.setTextColor(getResources().getColor(R.color.text_unselect));
                    }

                    @Override
                    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {

                    }

                    @Override
                    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {

                    }
                });

                // Tapping a title moves the pager to that index, and the pager listener below then
                // updates the indicator.
                commonPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(index);
                    }
                });
                return commonPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // Returning null means no underline indicator is drawn; the selected tab is shown
                // only through the title background and color swap.
                return null;
            }
        });
        indicator.setNavigator(commonNavigator);
        // Forwards every pager callback to the indicator, so swiping pages keeps the title strip
        // in step.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                indicator.onPageScrolled(i, v, i1);
            }

            @Override
            public void onPageSelected(int i) {
                indicator.onPageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                indicator.onPageScrollStateChanged(i);
            }
        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void onLazyLoad() {

    }


}
