/*
 * Hosts a product list fragment driven by a ProductsParams filter built from intent extras, from
 * the query parameters of a data URI, and from the query of a search intent. At creation an
 * existing fragment under the activity tag is reused. A query submitted in the action bar search
 * view is written into the same filter and replaces the fragment with a new one that carries the
 * filter. Stopping the activity cancels network tasks registered under the activity name.
 */
package com.welmenex.irib.market.product;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.network.NetworkTask;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

public class ProductsListActivity extends BetterActivity {

  /**
   * One filter object is shared: onCreate fills it and the search listener changes it before each
   * new fragment is built.
   */
  ProductsParams productsParams;
  private String caption;
  SearchView searchView;
  boolean expandSearch;

  private void showProductsFragment(boolean reuse) {
    ProductsFragment fragment;
    // The lookup uses the same tag as the replace below, so it finds the fragment this activity
    // put in earlier.
    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(BetterActivity.activityName);
    // A reused fragment keeps the arguments it was built with, so filter changes made in onCreate
    // do not reach it.
    if (reuse && currentFragment != null) fragment = (ProductsFragment) currentFragment;
    else {
      fragment = new ProductsFragment();
      Bundle args = new Bundle();
      args.putParcelable("productsParams", productsParams);
      args.putBoolean("productsSortable", true);
      fragment.setArguments(args);
    }
    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, BetterActivity.activityName).commit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container);

    productsParams = new ProductsParams();
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      caption = extras.getString("caption");
      // The extra can be missing and give null; this is caught after the caption check.
      productsParams = (ProductsParams) extras.getParcelable("productsParams");
      expandSearch = extras.getBoolean("expandSearch");
    }
    // A caption of zero or one character is not used as the title.
    if (caption != null && caption.length() > 1) setTitle(caption);
    if (productsParams == null) productsParams = new ProductsParams();
    
    // Handle intent uri
    Uri uri = getIntent().getData();
    if (uri != null) {
      // filter is the same object as productsParams, so each parameter overwrites its field
      // directly. A parameter missing from the URI sets its field to null, replacing any value
      // from the extras.
      ProductsParams filter = productsParams;
      try {
        // Each index into FILTER_NAMES must match the field assigned from it.
        filter.category = uri.getQueryParameter(ProductsParams.FILTER_NAMES[0]);
        filter.noCategory = uri.getQueryParameter(ProductsParams.FILTER_NAMES[1]);
        filter.provider = uri.getQueryParameter(ProductsParams.FILTER_NAMES[2]);
        filter.search = uri.getQueryParameter(ProductsParams.FILTER_NAMES[3]);
        filter.tag = uri.getQueryParameter(ProductsParams.FILTER_NAMES[4]);
        filter.sort = uri.getQueryParameter(ProductsParams.FILTER_NAMES[5]);

        filter.owned = uri.getQueryParameter(ProductsParams.FILTER_NAMES[6]);
        filter.productsInPack = uri.getQueryParameter(ProductsParams.FILTER_NAMES[7]);
        filter.packsOfProduct = uri.getQueryParameter(ProductsParams.FILTER_NAMES[8]);
        filter.minPrice = uri.getQueryParameter(ProductsParams.FILTER_NAMES[9]);
        filter.maxPrice = uri.getQueryParameter(ProductsParams.FILTER_NAMES[10]);
        filter.person = uri.getQueryParameter(ProductsParams.FILTER_NAMES[11]);
        filter.group = uri.getQueryParameter(ProductsParams.FILTER_NAMES[12]);
        filter.favorite = uri.getQueryParameter(ProductsParams.FILTER_NAMES[13]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // A search intent's query is applied after the URI, so it wins over any URI search value.
    if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
      String searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
      productsParams.search = searchQuery;
    }

    // Passing true reuses the fragment already present instead of stacking a new one.
    showProductsFragment(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.products_list, menu);

    MenuItem searchItem = menu.findItem(R.id.search);
    // searchView is assigned only inside this version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
      searchView = (SearchView)searchItem.getActionView();
      searchView.setSearchableInfo(
          searchManager.getSearchableInfo(getComponentName()));
      searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
    }

    // When a caption is shown, the hint names it after the search_in_hint text.
    if (caption != null && caption.length() > 1) {
      String text = getString(R.string.search_in_hint) + " " + caption;
      searchView.setQueryHint(text);
    }

    // The expandSearch extra opens the search field as soon as the menu is built.
    if (expandSearch) searchItem.expandActionView();

    if (searchView != null)
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          // The query goes into the shared filter, and passing false forces a new fragment so the
          // updated filter reaches its arguments.
          productsParams.search = query;
          searchView.clearFocus();
          showProductsFragment(false);

          // Track search
          Answers.getInstance().logSearch(new SearchEvent().putQuery(query));
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          // Returning false leaves typing to the SearchView's default handling; the list changes
          // only on submit.
          return false;
        }
      });

    return true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Network tasks registered under the activity name are cancelled here, so they stop once the
    // screen is no longer visible.
    NetworkTask.cancelAll(this, activityName);
  }
}
