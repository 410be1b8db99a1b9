/*
 * Requests learning categories. It sets listType to 1, so no genres entry is added, and adds
 * type=learning to the same request the parent makes.
 */
package com.welmenex.irib.market.category;

import com.welmenex.irib.network.ApiTask;

import ir.privavik.BetterActivity;

import java.util.HashMap;
import java.util.Map;

public final class CategoriesLearningFragment extends CategoriesFragment {

	@Override
	public final void requestCategories(boolean cache) {
		listType = 1;
		showProgress();
		Map<String, String> params = new HashMap<String, String>();
		if (providerId != 0) {
			params.put("provider", String.valueOf(providerId));
		}
		params.put("type", "learning");
		ApiTask task = new ApiTask(getActivity(), params, 0, this, false);
		task.request(BetterActivity.getActivityName(), cache, 60);
	}
}
