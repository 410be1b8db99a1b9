package com.welmenex.irib.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welmenex.mobiletv.Saramad.R;

/**
 * Joins the tab strip and the view pager of a layout.
 */
public final class PagerUtils {

    /**
     * Sets the adapter on the layout's pager, puts its pages in the tab strip and opens the
     * initial page.
     *
     * @return the pager
     */
    public static ViewPager setupPager(View root, PagerAdapter adapter, boolean fixedWidthTabs, int initialTab) {
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) root.findViewById(R.id.tabs);
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);
        tabs.setTabMode(fixedWidthTabs ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        pager.setCurrentItem(initialTab);
        return pager;
    }
}
