package com.welmenex.irib.market.provider;

import android.os.Bundle;

import com.welmenex.irib.network.ApiTask;

import ir.privavik.BetterActivity;

import java.util.HashMap;
import java.util.Map;

public final class LearningFragment extends ProvidersFragment {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void loadData(boolean refresh) {
        showProgress();
        // Load providers for this category
        final String activity = BetterActivity.getActivityName();
        // Set loading params
        Map<String, String> params = new HashMap<>();
        // Load providers with this list type
        params.put("type", "learning");
        // Request providers list
        ApiTask task = new ApiTask(getActivity(), params, 4, this, false);
        // Uses the same 2 * 60 = 120 cache lifetime as ProvidersFragment.
        task.request(activity, refresh, 2 * 60);
    }
}
