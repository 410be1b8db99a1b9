/*
 * Shows providers as a grid, loaded from the server on first use and kept in a list the fragment
 * holds. onCreateView builds the grid, may show an ad, and calls loadProviders, which reuses a
 * non-empty list or calls loadData. onResponse replaces the list contents and sets a new adapter;
 * error callbacks show a retry or empty view, and onRetry runs loadProviders again. Tapping a
 * provider opens ProviderActivity with its id. loadData is public so subclasses can add request
 * parameters.
 */
package com.welmenex.irib.market.provider;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.network.ConnectionErrorHelper;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.market.model.Provider;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Providers home fragment
 * Show a grid of provider avatar and names
 */
public class ProvidersFragment extends BaseFragment
        implements RetryListener, ApiTask.ApiTaskListener, ProvidersAdapter.OnProviderClickListener {

    /**
     * Created lazily by loadProviders and refilled in place by onResponse; the adapter displays
     * this same list.
     */
    List<Provider> providers;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_list_recycler, container, false);

        // Initialize recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.base_list);
        // Improve performance
        recyclerView.setHasFixedSize(true);
        // Initialize layout manger
        int span = getResources().getInteger(R.integer.cards_span_count);
        // Get half of card layout spans
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), (span + 1) / 2));

        // Set up by the base fragment before loading begins, so progress and ad views exist when
        // they are used.
        initViews(view);

        // Show the ad to users below the high level
        if (!ProfileHelper.hasHighLevel(getContext())) {
            showAd();
        }

        // Load providers
        loadProviders();

        return view;
    }

    private void loadProviders() {
        // Request data first
        if (providers == null) {
            providers = new ArrayList<>();
        }

        // A non-empty list, for example one kept from an earlier load, is shown without a request;
        // an empty one triggers a forced refresh.
        if (providers.size() > 0) {
            // Show providers
            showProviders();
        } else {
            // Load data from server
            loadData(true);
        }
    }

    /**
     * API id 4 is the providers list, and empty params mean no type filter here; the fragment
     * itself receives onResponse.
     */
    public void loadData(boolean refresh) {
        showProgress();
        // Load providers for this category
        final String activity = BetterActivity.getActivityName();
        // Set loading params
        HashMap<String, String> params = new HashMap<>();
        // Request providers list
        ApiTask task = new ApiTask(getActivity(), params, 4, this, false);
        // refresh is true for the first load and false when reload() is called.
        task.request(activity, refresh, 2 * 60);
    }

    private void showProviders() {
        // Initialize recycler view
        ProvidersAdapter adapter = new ProvidersAdapter(getActivity(), providers, this);
        // A new adapter is set each time rather than notifying the old one.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onProviderClick(int position) {
        // Get clicked provider id
        Provider provider = providers.get(position);

        Intent intent = new Intent(getActivity(), ProviderActivity.class);
        intent.putExtra("providerID", provider.providerId);
        startActivity(intent);
    }

    @Override
    public void onResponse(int apiId, JSONObject response) {
        hideProgress();

        // Clear old providers
        providers.clear();

        try {
            // A missing or non-array list field leaves the grid empty; an exception partway
            // through keeps the providers parsed before it.
            JSONArray providersArray = response.optJSONArray("list");
            if (providersArray != null) {
                for (int i = 0; i < providersArray.length(); i++) {
                    JSONObject providerJson = providersArray.getJSONObject(i);

                    Provider provider = new Provider();
                    provider.parseJson(providerJson);
                    providers.add(provider);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Show providers
        showProviders();
    }

    @Override
    public boolean handleNetworkError(int apiId, boolean canRetry) {
        hideProgress();

        // A retryable error shows a connection error view inside list_container with this fragment
        // as retry listener; otherwise the empty-list message is shown instead.
        if (canRetry)
            ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this, R.id.list_container, false);
        else {
            View view      = getView().findViewById(R.id.list_empty_info);
            view.setVisibility(View.VISIBLE);
        }

        return true;
    }

    @Override
    public boolean handleNoInternet(int apiId) {
        hideProgress();
        ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this, R.id.list_container, true);

        return true;
    }

    @Override
    public void onRetry() {
        ConnectionErrorHelper.hideConnectionError(getChildFragmentManager());
        // Calls loadProviders, not loadData, so a list that is already filled is shown again
        // without a new request.
        loadProviders();
    }

    @Override
    protected void reload() {
        // Reloads without forcing refresh, unlike the first load in loadProviders.
        loadData(false);
    }
}
