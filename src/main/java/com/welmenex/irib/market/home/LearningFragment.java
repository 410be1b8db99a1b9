/*
 * Shows the same home screen as `HomeFragment`, but `loadSections` adds "type" set to "learning"
 * to the request, and parsing, display and clicks are inherited.
 */
package com.welmenex.irib.market.home;

import android.os.Bundle;

import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.profile.ProfileHelper;

import java.util.HashMap;
import java.util.Map;

public final class LearningFragment extends HomeFragment {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void loadSections(boolean useCache) {

        showProgress();

        Map<String, String> params = new HashMap<>();
        // Both the first load and `reload` in `HomeFragment` go through this override.
        params.put("type", "learning");
        new ApiTask(getActivity(), ProfileHelper.addAuthParams(getActivity(), params), 3, this, false)
                .request(getActivity().getClass().getName(), useCache, 10);

    }

}
