package com.welmenex.irib.network;

import android.content.Context;

import com.android.volley.Response;
import com.welmenex.irib.App;

import java.util.Map;

final class ApiRequestManager extends RequestManager {

    public static final String API_URL = "https://streaming.example/api/%s.json";
    private static ApiRequestManager apiInstance;

    private ApiRequestManager(Context context) {
        super(context, true);
    }

    public static synchronized ApiRequestManager getApiInstance(Context context) {
        if (apiInstance == null)
            apiInstance = new ApiRequestManager(context);
        return apiInstance;
    }

    public final void requestApi(String action, Map<String, String> params, String cacheKey, boolean cache, int cacheTtl, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = String.format(API_URL, action);

        // add extra params
        params.put("versioncode", String.valueOf(App.getVersionCode()));
        params.put("flavor", "provider");
        params.put("provider", "43629");
        params.toString();

        // The tag is the URL plus every parameter pair, so different parameters get different
        // cache keys.
        String tag = url;
        for (Map.Entry<String, String> entry : params.entrySet())
            tag += entry.getKey() + "=" + entry.getValue();

        // Arguments are crossed here: cacheKey goes into the tag slot and the built tag into the
        // cache key slot, and method 1 is used.
        super.addRequest(1, url, params, cacheKey, cache, tag, cacheTtl, listener, errorListener);
    }

}
