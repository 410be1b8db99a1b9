/*
 * Shows a paged, optionally sortable grid of products fetched from the API. The filters come from
 * ProductsParams, taken from the arguments or from saved state. loadPage turns them into request
 * parameters together with page and perpage. Each response appends parsed products to the list the
 * adapter shares and then notifies the adapter. EndlessRecyclerView calls canLoadMore and
 * loadNextPage while the user scrolls, and the loading and lastPage flags gate those calls.
 * Sorting and reload restart from page 1. Connection errors go through ConnectionErrorHelper, and
 * its retry calls back into refreshList.
 */
package com.welmenex.irib.market.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionMenu;
import com.welmenex.irib.MainConstants;
import com.welmenex.irib.market.model.Product;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.ConnectionErrorHelper;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.irib.ui.widgets.EndlessRecyclerView;
import com.welmenex.irib.ui.widgets.GridAutofitLayoutManager;
import com.welmenex.mobiletv.Saramad.R;

import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

import ir.privavik.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductsFragment extends BaseFragment
		implements View.OnClickListener, RetryListener, ApiTask.ApiTaskListener, ProductListAdapter.OnProductClickListener,
		EndlessRecyclerView.Pager {
	ProductsParams params;
	List<Product> products;
	FloatingActionMenu sortMenu;
	private EndlessRecyclerView recyclerView;
	private boolean sortable;
	private boolean useCache;
	/**
	 * Set by loadNextPage and cleared by the response or error handlers, so canLoadMore refuses a
	 * second page request while one is in flight.
	 */
	private boolean loading = false;
	/**
	 * True once a page returns fewer than pageSize items, or after a non-retryable error on a
	 * full-page boundary.
	 */
	private boolean lastPage = false;
	/**
	 * Once set, refreshList shows the empty state again instead of refetching, until applySort
	 * clears it.
	 */
	private boolean noResults;
	/**
	 * Sent as perpage and also used to detect the last page, so both uses must stay the same
	 * value.
	 */
	private int pageSize = 24;
	/**
	 * Counts from 1, and advances before its request is answered.
	 */
	private int page;
	private Random random;

	/**
	 * Each call builds a new adapter bound to the current products list, wrapped in
	 * AlphaInAnimationAdapter so that items fade in.
	 */
	private void setupAdapter() {
		// No params or a null person filter selects plain prices; any person filter selects the
		// discounted mode.
		recyclerView.setAdapter(new AlphaInAnimationAdapter(new ProductListAdapter(getActivity(), products, this,
				params == null || params.person == null ? ProductListAdapter.PriceMode.MODE_FREE_OR_PRICED : ProductListAdapter.PriceMode.MODE_DISCOUNTED)));
	}

	/**
	 * Does nothing once the view is gone, so noResults stays unchanged and a later refreshList can
	 * fetch again.
	 */
	private void showEmptyState() {
		if (getView() != null) {
			getView().findViewById(R.id.list_empty_info).setVisibility(View.VISIBLE);
			noResults = true;
			if (sortable)
				sortMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows progress, then starts an asynchronous request whose result arrives in onResponse or in
	 * the error handlers.
	 */
	private void loadPage(int page) {
		showProgress();
		// This local map shadows the field, so this.params is the filter object and params is the
		// request map.
		Map<String, String> params = new HashMap<>();
		if (this.params != null) {
			ProductsParams p = this.params;
			// Each FILTER_NAMES index is paired here with one field, so the array order and these
			// lines must agree or values go out under the wrong keys.
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[0], p.category);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[1], p.noCategory);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[2], p.provider);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[3], p.search);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[4], p.tag);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[5], p.sort);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[6], p.owned);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[7], p.productsInPack);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[8], p.packsOfProduct);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[9], p.minPrice);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[10], p.maxPrice);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[11], p.person);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[12], p.group);
			ProductsParams.putIfNotEmpty(params, ProductsParams.FILTER_NAMES[13], p.favorite);
		}
		// These keys are put after the filters, so they overwrite any filter using the same key.
		params.put("perpage", String.valueOf(pageSize));
		params.put("page", String.valueOf(page));
		// The auth parameters are merged into the map before sending, and useCache comes from the
		// fragment arguments.
		new ApiTask(getActivity(), ProfileHelper.addAuthParams(getActivity(), params), 1, this, false)
				.request(BetterActivity.getActivityName(), useCache, 10);
	}

	/**
	 * Creates params when none exist so that a sort can be stored, and it also survives in saved
	 * state.
	 */
	private void applySort(String sort) {
		if (params == null)
			params = new ProductsParams();
		params.sort = sort;
		page = 1;
		// Dropping the list makes refreshList create a new one and rebind, so the old adapter's
		// list is untouched. lastPage is not reset, but with an empty list refreshList still
		// requests page 1, and that response recomputes it.
		products = null;

		if (getView() != null) {
			getView().findViewById(R.id.list_empty_info).setVisibility(View.INVISIBLE);
			noResults = false;
			if (sortable)
				sortMenu.setVisibility(View.VISIBLE);
		}

		refreshList();
	}

	/**
	 * There are three cases. A non-empty, complete list is only rebound, for example 30 items with
	 * lastPage set after returning to the screen. A known empty result shows the empty state.
	 * Anything else requests the current page and binds the adapter right away, so the response
	 * fills the same list.
	 */
	private void refreshList() {
		if (products == null)
			products = new ArrayList<>();
		if (products.size() > 0 && lastPage) {
			setupAdapter();
		} else if (noResults) {
			showEmptyState();
		} else {
			loadPage(page);
			setupAdapter();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);
		recyclerView = view.findViewById(R.id.base_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new GridAutofitLayoutManager(getActivity(), getResources().getInteger(R.integer.product_card_width_dips)));
		recyclerView.setPager(this);
		if (sortable) {
			view.findViewById(R.id.list_sort_by_date).setOnClickListener(this);
			view.findViewById(R.id.list_sort_by_name).setOnClickListener(this);
			view.findViewById(R.id.list_sort_by_visits).setOnClickListener(this);
			view.findViewById(R.id.list_sort_by_price).setOnClickListener(this);
			sortMenu = view.findViewById(R.id.list_sort_menu);
			sortMenu.setVisibility(View.VISIBLE);
			sortMenu.setClosedOnTouchOutside(true);
		}
		initViews(view);
		if (!ProfileHelper.hasHighLevel(getContext()))
			showAd();
		return view;
	}

	@Override
	public void onResponse(int requestId, JSONObject response) {
		if (isDetached())
			return;
		try {
			JSONArray listData = response.getJSONArray("list");
			for (int i = 0; i < listData.length(); i++) {
				JSONObject productObj = listData.getJSONObject(i);
				Product product = new Product();
				product.parseJsonLocalized(getContext(), productObj);
				product.placeholderColor = MainConstants.pickRandomColor(random);
				products.add(product);
			}
			lastPage = listData.length() < pageSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
		recyclerView.getAdapter().notifyDataSetChanged();
		loading = false;
		hideProgress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle d = getArguments();
		if (d != null) {
			params = d.getParcelable("productsParams");
			sortable = d.getBoolean("productsSortable", false);
			useCache = d.getBoolean("productsUseCache", true);
			try {
				if (params.category.startsWith("module:"))
					sortable = false;
			} catch (Exception ignored) {
			}
		}
		if (savedInstanceState != null)
			params = savedInstanceState.getParcelable("productsParams");
		page = 1;
		random = new Random();
	}

	@Override
	public void onProductClick(View view, final int productId, final String productName, final String thumbImage) {
		Intent i = new Intent(getActivity(), ProductActivity.class);
		i.putExtra("productID", productId);
		i.putExtra("productName", productName);
		i.putExtra("productThumbImage", thumbImage);
		Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view, getString(R.string.transition_product_thumb_image)).toBundle();
		ActivityCompat.startActivity(getActivity(), i, bundle);
	}

	@Override
	public boolean handleNetworkError(int requestId, boolean canRetry) {
		boolean handled = true;
		loading = false;
		hideProgress();
		if (!canRetry && products.size() % pageSize == 0) {
			if (products.size() == 0)
				showEmptyState();
			else
				lastPage = true;
		}
		if (canRetry)
			ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this, R.id.list_container, false);
		else
			handled = false;
		return handled;
	}

	@Override
	public boolean handleNoInternet(int requestId) {
		ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this, R.id.list_container, true);
		loading = false;
		hideProgress();
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("productsParams", params);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRetry() {
		ConnectionErrorHelper.hideConnectionError(getChildFragmentManager());
		refreshList();
	}

	@Override
	public void onClick(View v) {
		if (sortable) {
			switch (v.getId()) {
				case R.id.list_sort_by_date:
					applySort("new");
					break;
				case R.id.list_sort_by_name:
					applySort("name");
					break;
				case R.id.list_sort_by_visits:
					applySort("allvisit");
					break;
				case R.id.list_sort_by_price:
					applySort("highprice");
					break;
			}
			sortMenu.close(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshList();
	}

	@Override
	protected void reload() {
		page = 1;
		products.clear();
		loadPage(page);
	}

	@Override
	public boolean canLoadMore() {
		return !loading && !lastPage;
	}

	@Override
	public void loadNextPage() {
		loading = true;
		loadPage(++page);
	}
}
