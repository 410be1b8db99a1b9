package com.welmenex.irib.ui;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.mobiletv.Saramad.R;

/**
 * A fragment showing tabs over a view pager; subclasses set pagerAdapter when they are created.
 */
public abstract class BaseTabsFragment extends BaseFragment {

    protected PagerAdapter pagerAdapter;
    protected int initialTab;
    protected boolean fixedWidthTabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_tabs, container, false);
        PagerUtils.setupPager(root, pagerAdapter, fixedWidthTabs, initialTab);
        return root;
    }
}
