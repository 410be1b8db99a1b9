/*
 * Sends POST calls to the JSON API: it turns an action name into an endpoint URL, adds fixed
 * version and provider parameters, builds a cache key from the URL and all parameters, and hands
 * the request to the inherited queue. A single instance is shared through getApiInstance.
 */
package com.welmenex.irib.network;

import android.content.Context;

import com.android.volley.Request;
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

    public final void requestApi(String action, Map<String, String> params, String tag, boolean cache, int cacheTtl, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // For example, action "gethome" gives a URL ending in api/gethome.json; the puts below
        // write into the caller's map, so it must be mutable and non-null and the caller sees the
        // extra entries afterwards.
        String url = String.format(API_URL, action);

        // add extra params
        params.put("versioncode", String.valueOf(App.getVersionCode()));
        params.put("flavor", "provider");
        params.put("provider", "43629");

        // The cache key is the URL plus every parameter pair, so different parameters get different
        // cache keys.
        String cacheKey = url;
        // The pairs are appended in the map's iteration order, with no separator between pairs.
        for (Map.Entry<String, String> entry : params.entrySet())
            cacheKey += entry.getKey() + "=" + entry.getValue();

        super.addRequest(Request.Method.POST, url, params, tag, cache, cacheKey, cacheTtl, listener, errorListener);
    }

}
