/*
 * Builds the market screen's tab pager. onCreate reads the starting tab from the fragment
 * arguments and installs a MarketPagerAdapter on the child fragment manager, and the adapter
 * creates each tab's fragment when it is needed. getCount and getPageTitle both read
 * MainConstants.marketTabTitles, so the title at each position must match the fragment getItem
 * returns for that position.
 */
package com.welmenex.irib.market.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welmenex.irib.MainConstants;
import com.welmenex.irib.market.category.CategoriesFragment;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.provider.ProvidersFragment;
import com.welmenex.irib.ui.BaseTabsFragment;

public class MarketTabsFragment extends BaseTabsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 when "marketInitial" is absent, so a bundle without that key
        // starts on tab 0. With no bundle at all, initialTab keeps its inherited value.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            initialTab = arguments.getInt("marketInitial");
        }
        // The child fragment manager keeps the page fragments nested inside this fragment, so they
        // follow its lifecycle.
        pagerAdapter = new MarketPagerAdapter(getChildFragmentManager());
    }

    public final class MarketPagerAdapter extends FragmentPagerAdapter {

        public MarketPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int i) {
            Fragment f;
            // FragmentPagerAdapter calls this only when it does not already hold a fragment for
            // the page. Position 0, and any position outside 1 to 3, gives a HomeFragment.
            switch (i) {
                case 1:
                    f = new CategoriesFragment();
                    break;
                case 2:
                    f = new ProductsFragment();
                    final Bundle bundle = new Bundle();
                    // The products tab is preset to sort "newest" with noCategory "8", and
                    // productsSortable false turns sorting off for that tab. All other filters
                    // stay null.
                    final ProductsParams productsParams = new ProductsParams();
                    productsParams.sort = "newest";
                    productsParams.noCategory = "8";
                    bundle.putParcelable("productsParams", productsParams);
                    bundle.putBoolean("productsSortable", false);
                    f.setArguments(bundle);
                    break;
                case 3:
                    f = new ProvidersFragment();
                    break;
                default:
                    f = new HomeFragment();
                    break;
            }
            return f;
        }

        @Override
        public final int getCount() {
            return MainConstants.marketTabTitles.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // position indexes the same array that getCount measures, so it stays within range.
            return MarketTabsFragment.this.getString(MainConstants.marketTabTitles[position]);
        }
    }

}
