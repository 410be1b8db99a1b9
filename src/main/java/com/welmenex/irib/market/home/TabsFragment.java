/*
 * Gives `MarketTabsFragment` a pager adapter for the learning tabs. Position 1 shows categories, 2
 * the newest products of category "8" without sorting, 3 the provider `LearningFragment`, and
 * every other position this package's `LearningFragment`. The tab count and titles both come from
 * `MainConstants.learningTabTitles`.
 */
package com.welmenex.irib.market.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welmenex.irib.MainConstants;
import com.welmenex.irib.market.category.CategoriesLearningFragment;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsFragment;

public final class TabsFragment extends MarketTabsFragment {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Creating TabsPagerAdapter adapter
        pagerAdapter = new TabsPagerAdapter(getChildFragmentManager());
    }

    public final class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the fragment shown for the tab at the given position.
         */
        @Override
        public final Fragment getItem(int position) {

            Fragment fragment;
            switch (position) {
                case 1:
                    fragment = new CategoriesLearningFragment();
                    break;

                case 2:
                    ProductsFragment f = new ProductsFragment();
                    Bundle bundle = new Bundle();
                    ProductsParams params = new ProductsParams();
                    params.sort = "newest";
                    params.category = "8";
                    // `ProductsFragment` receives the sort, the category and the flag that turns
                    // off sorting through its arguments bundle.
                    bundle.putParcelable("productsParams", params);
                    bundle.putBoolean("productsSortable", false);
                    f.setArguments(bundle);
                    fragment = f;
                    break;

                case 3:
                    fragment = new com.welmenex.irib.market.provider.LearningFragment();
                    break;

                default:
                    // Covers position 0 and any position not listed above.
                    fragment = new LearningFragment();

            }
            return fragment;

        }

        /**
         * Returns the title of the tab at the given position.
         */
        @Override
        public final CharSequence getPageTitle(int position) {
            // Position must be within learningTabTitles, which also sets the tab count.
            return TabsFragment.this.getString(MainConstants.learningTabTitles[position]);
        }

        /**
         * Returns total number of tabs.
         */
        @Override
        public final int getCount() {
            // The title array's length is the tab count, so `getItem` and `getPageTitle` get
            // positions from 0 to length minus 1.
            return MainConstants.learningTabTitles.length;
        }

    }

}
