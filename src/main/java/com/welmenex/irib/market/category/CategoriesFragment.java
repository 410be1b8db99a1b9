/*
 * Shows a grid of expandable categories fetched from the server and sends taps either to a genres
 * dialog or to a category screen. onCreateView sets up the grid and calls loadCategories. If the
 * categories list already holds items, loadCategories shows them; otherwise it calls
 * requestCategories. The server reply arrives in onResponse, which rebuilds the list and passes it
 * to a new CategoryAdapter through showCategories. providerId comes from the fragment arguments
 * and narrows both the request and the extras of the category screen. listType is set by
 * requestCategories and read in onResponse to decide whether a genres entry is put first.
 */
package com.welmenex.irib.market.category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.market.category.CategoryAdapter.OnCategoryClickListener;
import com.welmenex.irib.market.home.GenresFragment;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.ApiTask.ApiTaskListener;
import com.welmenex.irib.network.ConnectionErrorHelper;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;

import ir.privavik.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends BaseFragment implements
		RetryListener, ApiTaskListener, OnCategoryClickListener {

    private RecyclerView listView;

    /**
     * Kept while the fragment instance lives, so when onCreateView runs again with items still
     * here, they are shown without a new request.
     */
    public List<ExpandableCategory> categories;
    
    /**
     * Empty status callback
     */
    CategoryListener emptyListener;
    /**
     * Zero means no provider filter; onCreate reads it from the "providerID" argument, and getInt
     * gives 0 when the key is absent.
     */
    public int providerId;
    /**
     * Set to 0 by requestCategories here and to 1 by the learning subclass; the genres entry is
     * added only when this is 0 and providerId is 0.
     */
    int listType;

    /**
     * Creates the list on first use so the size check never sees null. An empty list, such as
     * after a reply with no categories, triggers a request that may be served from the cache.
     */
    private void loadCategories() {
    	if (categories == null)
			categories = new ArrayList<ExpandableCategory>();
    	if (categories.size() > 0) 
    		showCategories();
    	else 
    		requestCategories(true);
    }

	private void showCategories() {
		// A new adapter is built on every call, and ExpandableCategory never starts expanded, so
		// all rows show collapsed after each refresh.
		CategoryAdapter adapter = new CategoryAdapter(getActivity(), categories, this);
		listView.setAdapter(adapter);
	}

    /////////////////////////////////
    // Request/Response Life Cycle
    /////////////////////////////////

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(com.welmenex.mobiletv.Saramad.R.layout.fragment_list_recycler, container, false);
        listView = (RecyclerView)root.findViewById(com.welmenex.mobiletv.Saramad.R.id.base_list);
        
        int cardsSpanCount = getResources().getInteger(com.welmenex.mobiletv.Saramad.R.integer.cards_span_count);
        // The category grid uses half the configured card columns with integer division: a span
        // count of 4 or 5 both give 2 columns.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), cardsSpanCount / 2);
        listView.setLayoutManager(layoutManager);
        
        initViews(root);
        if (!ProfileHelper.hasHighLevel(getContext())) {
        	showAd();
        }
		loadCategories();
		return root;
	}

	@Override
	public final void onResponse(int taskId, JSONObject response) {
		hideProgress();
		// hideProgress() runs before this check, so it runs even when the response is dropped.
		if (!isAdded()) return;
	
		// The list is cleared before parsing, so a malformed reply leaves on screen only the
		// genres entry and whatever entries were parsed before the JSONException.
		categories.clear();

		// First entry opens the genres dialog instead of a category
		if (listType == 0 && providerId == 0) {
			ExpandableCategory genres = new ExpandableCategory();
			// Same id value that onCategoryClick checks to open the genres dialog instead of a
			// category screen.
			genres.categoryId = 100000;
			genres.name = getString(com.welmenex.mobiletv.Saramad.R.string.market_section_genres);
			genres.count = "";
			categories.add(genres);
		}

		JSONArray catArray;
		try {
			catArray = response.getJSONArray("cats");
			for (int i = 0; i < catArray.length(); i++) {
				ExpandableCategory category = new ExpandableCategory();
				// Each array element fills one expandable category; its subcategories become child
				// rows through getChildItemList.
				category.parseJson(getActivity(), catArray.getJSONObject(i));
				categories.add(category);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showCategories();
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// Determine if parent class provides empty callback; If it does, cast the
		// context to CategoryListener.
		try {
			// A host that does not implement CategoryListener leaves emptyListener null, and
			// handleNetworkError checks for null before calling it.
			emptyListener = (CategoryListener)context;
		} catch (ClassCastException cce) {}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			providerId = args.getInt("providerID");
		}
	}

	@Override
	public final void onCategoryClick(String caption, int categoryId) {
		if (categoryId == 100000) {
			GenresFragment overlay = GenresFragment.newInstance();
			overlay.show(getFragmentManager(), "genresDialog");
		} else {
			Intent i = new Intent(getActivity(), CategoryActivity.class);
			// Sent as a string because CategoryActivity reads it with getString.
			i.putExtra("catID", String.valueOf(categoryId));
			i.putExtra("caption", caption);
			if (providerId != 0) {
				i.putExtra("providerID", providerId);
			}
			startActivity(i);
		}
	}

	/**
	 * Public so the learning subclass can replace the request. cache is true on the first load and
	 * false from reload, so reload asks for a fresh reply.
	 */
	public void requestCategories(boolean cache) {
		listType = 0;
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		if (providerId != 0) {
			params.put("provider", String.valueOf(providerId));
		}
		// Task id 0; the reply comes back to this fragment's onResponse or its error handlers.
		ApiTask task = new ApiTask(getActivity(), params, 0, this, false);
		task.request(BetterActivity.getActivityName(), cache, 60);
	}

	@Override
	public final boolean handleNetworkError(int taskId, boolean canRetry) {
		hideProgress();
		boolean handled = true;
		if (canRetry) {
			ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this, com.welmenex.mobiletv.Saramad.R.id.list_container, false);
		} else {
			// The host is told about the empty list even when getView() is null. In that case the error
			// is reported as not handled.
			if (emptyListener != null)
				emptyListener.selectProductsTab();
			if (getView() != null) 
				getView().findViewById(com.welmenex.mobiletv.Saramad.R.id.list_empty_info).setVisibility(View.VISIBLE);
			else
				handled = false;
		}
		return handled;
	}

	@Override
	public final boolean handleNoInternet(int taskId) {
		hideProgress();
		ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this, com.welmenex.mobiletv.Saramad.R.id.list_container, true);
		return true;
	}

    //////////////////////
    // View Life Cycle
    //////////////////////
    @Override
    public final void onRetry() {
    	// The error view is removed first so it does not cover the list. loadCategories then
    	// requests only if the list is still empty.
    	ConnectionErrorHelper.hideConnectionError(getChildFragmentManager());
		loadCategories();
	}
    	
	@Override
	protected final void reload() {
		// Unlike onRetry, this skips the held-items check and requests with the cache disabled.
		requestCategories(false);
	}
}
