/*
 * Wraps a Volley request queue backed by a disk cache in the app cache directory, and queues POST
 * string requests whose cache lifetime comes from the caller, not the server's headers.
 * getInstance and getNoCacheInstance share one static instance, so whichever runs first decides
 * whether its queue is built at construction or on first use. addRequest attaches a cancellation
 * tag, a ten second timeout and a caller-chosen cache key.
 */
package com.welmenex.irib.network;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.Map;

public class RequestManager {

    private static RequestManager instance;
    public File cacheDir;
    private RequestQueue queue;

    /**
     * With cache false the queue is left null here; getQueue(true) builds it later.
     */
    public RequestManager(Context context, boolean cache) {
        cacheDir = context.getCacheDir();
        queue = getQueue(cache);
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null)
            instance = new RequestManager(context, true);
        return instance;
    }

    public static synchronized RequestManager getNoCacheInstance(Context context) {
        if (instance == null)
            instance = new RequestManager(context, false);
        return instance;
    }

    /**
     * Builds and starts the queue on the first call with cache true; a call with cache false
     * before that returns null.
     */
    public RequestQueue getQueue(boolean cache) {
        if (queue == null && cache) {

            // Instantiate the cache
            DiskBasedCache diskCache = new DiskBasedCache(cacheDir);

            // Set up the network
            HurlStack stack = new HurlStack();
            BasicNetwork network = new BasicNetwork(stack);

            // Instantiate the RequestQueue with the cache and network.
            queue = new RequestQueue(diskCache, network);

            // Start the queue: stop any running dispatchers, then start the cache dispatcher and
            // the network dispatchers.
            queue.start();
        }
        return queue;
    }

    public final void addRequest(int method, String url, Map<String, String> params, String tag, boolean cache, String cacheKey, int cacheTTL, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Request<String> request;
        request = new CachedStringRequest(method, url, params, cacheKey, cacheTTL, listener, errorListener);
        // The tag lets NetworkTask.cancelAll cancel this request; the retry policy below waits
        // 10000 ms per attempt with Volley's default retry count and backoff.
        request.setTag(tag);

        // timeout
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // clear already cached responses
        if (!cache)
            getQueue(true).getCache().remove(cacheKey);

        // Add the request to the RequestQueue.
        getQueue(true).add(request);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    final class CachedStringRequest extends StringRequest {

        /**
         * The caller's key, returned from getCacheKey so replies to different parameters are
         * cached apart.
         */
        String cacheKey;
        Map<String, String> params;
        long ttlMinutes;

        public CachedStringRequest(int method, String url, Map<String, String> params, String cacheKey, long cacheTTL, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.params = params;
            this.ttlMinutes = cacheTTL;
            this.cacheKey = cacheKey;
        }

        @Override
        public final String getCacheKey() {
            return cacheKey;
        }

        @Override
        protected final Map<String, String> getParams() {
            // Volley encodes this map as the form body of the POST.
            return params;
        }

        // for customizing cache storage according to TTL
        @Override
        protected final Response<String> parseNetworkResponse(NetworkResponse response) {
            Response<String> result;

            try {
                String parsed = new String(response.data);

                long expirationTime = ttlMinutes;
                long now = System.currentTimeMillis();

                Map<String, String> headers = response.headers;
                long serverDate = 0;
                String serverEtag;
                String headerValue = headers.get("Date");

                if (headerValue != null) {
                    serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                }

                serverEtag = headers.get("ETag");

                // The ETag and server date are kept so Volley can revalidate with the server once
                // the entry goes stale.
                Cache.Entry cacheEntry = new Cache.Entry();

                cacheEntry.data = response.data;
                cacheEntry.etag = serverEtag;

                // For a TTL of 5 minutes softTtl is now plus 300000 ms and ttl now plus 600000 ms:
                // before softTtl the cached reply is served alone, between the two it is served
                // and refreshed, after ttl the network is needed. A TTL of 0 makes both equal to
                // now.
                cacheEntry.softTtl = now + (expirationTime * 60 * 1000); // 1 minute == 60 seconds
                cacheEntry.ttl = now + (expirationTime * 2 * 60 * 1000); // twice the TTL

                cacheEntry.serverDate = serverDate;
                cacheEntry.responseHeaders = headers;

                result = Response.success(parsed, cacheEntry);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, for example missing headers, reaches the error listener as a
                // VolleyError.
                result = Response.error(new VolleyError("Error parsing network response"));
            }

            return result;
        }
    }
}
