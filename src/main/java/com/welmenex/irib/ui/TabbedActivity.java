package com.welmenex.irib.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

/**
 * An activity whose layout holds a tab strip (R.id.tabs) over a view pager (R.id.pager).
 */
public abstract class TabbedActivity extends BetterActivity {

    protected ViewPager viewPager;
    protected TabLayout tabLayout;

    /**
     * Shows the adapter's pages, each tab drawn with the given layout, whose text view is
     * android.R.id.text1.
     */
    protected void setupTabs(PagerAdapter adapter, int tabLayoutId) {
        viewPager = PagerUtils.setupPager(getWindow().getDecorView(), adapter, true, 0);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(tabLayoutId);
        }
    }
}
