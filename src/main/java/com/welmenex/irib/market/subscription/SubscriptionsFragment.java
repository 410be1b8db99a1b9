/*
 * Shows the signed-in user's provider subscriptions and, when the account lacks a full
 * subscription, a panel with a purchase button. onCreateView builds the grid and calls
 * loadSubscriptions, which reuses held items or sends an authenticated request. onResponse refills
 * the list, stores the hasFullSub flag, and refreshes both the adapter and the purchase panel.
 * Tapping a row opens that provider's screen, and the purchase button starts a provider purchase.
 * Connection errors show a retry view whose onRetry goes back through loadSubscriptions.
 */
package com.welmenex.irib.market.subscription;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.welmenex.irib.market.PurchaseLauncher;
import com.welmenex.irib.market.model.ProviderPackage;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.market.subscription.ProviderAdapter.OnProviderClickListener;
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

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubscriptionsFragment extends BaseFragment implements
	OnClickListener, RetryListener, ApiTaskListener, OnProviderClickListener {

		private RecyclerView listView;
		/**
		 * Created on first use in loadSubscriptions and kept while the fragment lives, so a
		 * recreated view shows the held items without a request.
		 */
		List<ProviderPackage> subscriptions;
		/**
		 * False until a reply sets it, so the purchase panel is shown when an error arrives before
		 * any successful reply.
		 */
		boolean hasFullSubscription;
	
		private void loadSubscriptions() {
			if (subscriptions == null) 
				subscriptions = new ArrayList<ProviderPackage>();
	
			// An empty list, including after a reply with no subscriptions, leads to a new
			// request.
			if (subscriptions.size() > 0)  
				updateAdapter();
			else
				requestSubscriptions();
		}
	
		private void requestSubscriptions() {
			showProgress();
			HashMap<String, String> params = new HashMap<String, String>();
			// Task id 27 with caching off, so each call fetches fresh data with the auth
			// parameters added.
			new ApiTask(getActivity(), ProfileHelper.addAuthParams(getContext(), params), 27, this, false).request(BetterActivity.getActivityName(), false, 0);
		}
	
		private void updateAdapter() {
			ProviderAdapter adapter = new ProviderAdapter(getActivity(), subscriptions, this);
			listView.setAdapter(adapter);
		}
	
		/////////////////////////////
		// Fragment Life Cycle
		/////////////////////////////
		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
			View root = inflater.inflate(com.welmenex.mobiletv.Saramad.R.layout.fragment_user_subs, container, false);
			listView = (RecyclerView)root.findViewById(com.welmenex.mobiletv.Saramad.R.id.base_list);
			listView.setHasFixedSize(true);
			int cardsSpanCount = getResources().getInteger(com.welmenex.mobiletv.Saramad.R.integer.cards_span_count);
			// Rounds half the card span up, so a span count of 5 gives 3 columns and 4 gives 2,
			// while the category grid rounds down.
			RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), (cardsSpanCount + 1) / 2);
			listView.setLayoutManager(layoutManager);
	
			initViews(root);
			if (!ProfileHelper.hasHighLevel(getContext())) {
				showAd();
			}
			// This fragment handles the button's clicks; onClick dispatches on the view id.
			root.findViewById(com.welmenex.mobiletv.Saramad.R.id.user_full_sub_purchase_btn).setOnClickListener(this);
			loadSubscriptions();
			return root;
		}
	
		@Override
		public final void onProviderSelected(int position) {
			// position comes from ProviderAdapter, which indexes this same list, so the entry
			// matches the tapped row.
			ProviderPackage provider = subscriptions.get(position);						
			Intent intent = new Intent(getActivity(), ProviderActivity.class);
			intent.putExtra("providerID", provider.channelProviderId);
			startActivity(intent);
		}
	
		@Override
		public final void onResponse(int taskId, JSONObject response) {
			hideProgress();
			// The list is cleared before parsing, so a parse failure leaves only the entries added
			// before the exception.
			subscriptions.clear();
			try {
				// optJSONArray and optBoolean return null and false for missing keys instead of
				// throwing; a missing sub array leaves the list empty.
				JSONArray subArray = response.optJSONArray("sub");
				hasFullSubscription = response.optBoolean("hasFullSub");
				if (subArray != null)
				for (int i = 0; i < subArray.length(); i++) {
					JSONObject sub = subArray.getJSONObject(i);
					ProviderPackage provider = new ProviderPackage();
					provider.parseJsonLocalized(getContext(), sub);
					subscriptions.add(provider);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateAdapter();
			// Runs after the adapter so the purchase panel reflects the flag just read from this
			// reply.
			updateFullSubView();
		}
	
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	
	    /////////////////////////////////
	    // Request/Response Life Cycle
	    /////////////////////////////////
		@Override
		public final boolean handleNetworkError(int taskId, boolean canRetry) {
			hideProgress();
			if (canRetry)
				ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this, com.welmenex.mobiletv.Saramad.R.id.list_container, false);
			else {
				updateFullSubView();
				// On an error without retry, the purchase layout is refreshed from the last known flag
				// and the empty-info view is shown.
				getView().findViewById(com.welmenex.mobiletv.Saramad.R.id.list_empty_info).setVisibility(View.VISIBLE);
			}
			return true;
		}
	
		@Override
		public final boolean handleNoInternet(int taskId) {
			hideProgress();
			ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this, com.welmenex.mobiletv.Saramad.R.id.list_container, true);
			return true;
		}
	
		@Override
		public final void onRetry() {
			ConnectionErrorHelper.hideConnectionError(getChildFragmentManager());
			loadSubscriptions();
		}
	
	    //////////////////////
	    // View Life Cycle
	    //////////////////////
		private void updateFullSubView() {
			// Does nothing when the view is gone; otherwise it hides the purchase panel only when
			// a full subscription is held.
			if (getView() != null)
			getView().findViewById(com.welmenex.mobiletv.Saramad.R.id.user_full_sub_layout).setVisibility(
				hasFullSubscription? View.GONE : View.VISIBLE);
		}
	
		@Override
		public final void onClick(View v) {
			// Only the purchase button is handled; clicks on any other view are ignored.
			switch (v.getId()) {
			case com.welmenex.mobiletv.Saramad.R.id.user_full_sub_purchase_btn:
				PurchaseLauncher.startProviderPurchase(getActivity(), 0, 101);
				break;
			}
		}
	
		@Override
		protected final void reload() {
			// Always requests again, even when subscriptions are already held, unlike onRetry,
			// which goes through loadSubscriptions.
			requestSubscriptions();
		}
}
