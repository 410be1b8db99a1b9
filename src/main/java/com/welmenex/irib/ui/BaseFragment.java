package com.welmenex.irib.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewStub;

import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterFragment;

/**
 * Base of the list screens: a progress view, pull to refresh for high-level users, and the ad
 * that low-level users see.
 */
public abstract class BaseFragment extends BetterFragment {

    private View progressView;
    private SwipeRefreshLayout refreshLayout;
    private ViewStub adStub;

    /**
     * Finds the shared views of a list layout; call it from onCreateView with the new root.
     */
    public void initViews(View root) {
        progressView = root.findViewById(R.id.list_progress);
        adStub = (ViewStub) root.findViewById(R.id.list_ad_stub);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(R.color.theme_accent, R.color.theme_main);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();
                }
            });
            // Pull to refresh is for high-level users only.
            refreshLayout.setEnabled(ProfileHelper.hasHighLevel(getContext()));
        }
    }

    public void showProgress() {
        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        if (progressView != null)
            progressView.setVisibility(View.GONE);
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    /**
     * Shows the ad of the layout, if it has one; callers skip this for high-level users.
     */
    public void showAd() {
        if (adStub != null && adStub.getParent() != null)
            adStub.inflate();
    }

    /**
     * Loads the list again from the server; called when the user pulls to refresh.
     */
    protected void reload() {
    }
}
