/*
 * Hosts the product list of one category and fills in the action bar from a category lookup.
 * onCreate takes the category id from the intent extras or, when the intent carries a data URI,
 * from its id query parameter. It then starts an authenticated category request and attaches a
 * ProductsFragment filtered by that id and the optional provider. onResponse parses the first
 * returned category into the category field, which the search and share menu actions later read.
 * onStop cancels the requests tagged with the activity name.
 */
package com.welmenex.irib.market.category;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.ApiTask.ApiTaskListener;
import com.welmenex.irib.network.NetworkTask;
import com.welmenex.irib.market.model.Category;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends BetterActivity implements ApiTaskListener {
	/**
	 * Created in onCreate before the request is sent, so the menu actions find an object even
	 * before a reply; its name and id are filled only when onResponse parses the reply.
	 */
	Category 			category;
	ProductsFragment 	productsFragment;
	String 				catId;
	int 				providerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_container);
		Bundle args = getIntent().getExtras();
		if (args != null) {
			catId = args.getString("catID");
			providerId = args.getInt("providerID");
			String caption = args.getString("caption");
			if (caption != null) {
				getSupportActionBar().setTitle(caption);
			}
		}
		Uri uri = getIntent().getData();
		if (uri != null) {
			// A data URI overrides any catID extra, while the caption and provider from the extras
			// are kept.
			catId = uri.getQueryParameter("id");
		} 

		Map<String, String> params;
		if (category == null) {
			category = new Category();
			params = new HashMap<String, String>();
			params.put("cat", catId);
			ApiTask task = new ApiTask(this, ProfileHelper.addAuthParams(this, params), 0, this, false);
			task.request(activityName, true, 360);
		}

		// If the FragmentManager already holds a fragment under this tag, it is reused with its
		// state rather than rebuilt with new arguments.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(activityName);
		if (fragment != null) {
			productsFragment = (ProductsFragment)fragment;
		} else {
			productsFragment = new ProductsFragment();
			Bundle arguments = new Bundle();
			ProductsParams prodParams = new ProductsParams();
			prodParams.category = catId;
			if (providerId != 0) {
				prodParams.provider = String.valueOf(providerId);
			}
			arguments.putParcelable("productsParams", prodParams);
			arguments.putBoolean("productsSortable", true);
			productsFragment.setArguments(arguments);
		}

		// The fragment is tagged with activityName so the lookup above finds it again the next
		// time onCreate runs.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, productsFragment, activityName).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.category, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_search:
			// Opens the products list with search expanded, limited to this category but not to
			// the provider.
			Intent i = new Intent(this, ProductsListActivity.class);
			ProductsParams prodParams = new ProductsParams();
			prodParams.category = catId;
			i.putExtra("productsParams", prodParams);
			i.putExtra("expandSearch", true);
			i.putExtra("caption", category.name);
			startActivity(i);
			break;	
		case R.id.action_share_category:
			AppUtils.shareText(this, 
				getString(R.string.category_share_text, category.name) + 
				"http://media-app.example/cat/?id=" + category.categoryId);

			AppUtils.logContentView("CATEGORY", category.name, 
				"cat/" + category.categoryId);

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onResponse(int actionId, JSONObject response) {
		try {
			JSONArray catArray = response.getJSONArray("cats");
			// Only the first array entry is used. A missing or empty array raises JSONException,
			// which is logged, and the title is then set from whatever the category already holds.
			category.parseJson(this, catArray.getJSONObject(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getSupportActionBar().setTitle(category.name);
		if (category.provider.length() > 0) {
			getSupportActionBar().setSubtitle(category.provider);
		}
	}

	@Override
	public boolean handleNetworkError(int actionId, boolean canRetry) {
		// Network errors are reported as not handled, and no error view is shown; the title stays
		// as set from the extras.
		return false;
	}

	@Override
	public boolean handleNoInternet(int actionId) {
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the requests started under this activity's name, the same tag the category
		// request used in onCreate.
		NetworkTask.cancelAll(this, activityName);
	}

}
