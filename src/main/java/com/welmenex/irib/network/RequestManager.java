package com.welmenex.irib.network;

import android.content.Context;

import com.android.a.a.a_2;
import com.android.a.a.f;
import com.android.a.a.h;
import com.android.a.b_2;
import com.android.a.g;
import com.android.a.i;
import com.android.a.k;
import com.android.a.l;
import com.android.a.m;
import com.android.a.r;

import java.io.File;
import java.util.Map;

public class RequestManager {

    private static RequestManager instance;
    public File cacheDir;
    private l queue;

    /**
     * When cache is false the queue stays null until getQueue(true) is called.
     */
    public RequestManager(Context context, boolean cache) {
        cacheDir = context.getCacheDir();
        queue = getQueue(cache);
    }

    /**
     * Both factories share one instance field, so whichever is called first decides the cache flag
     * for every later caller.
     */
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

    public l getQueue(boolean cache) {
        int dispatcherIndex = 0;
        // Builds the queue only once; later calls return the same queue whatever flag they pass.
        if (queue == null && cache) {

            // Instantiate the cache
            com.android.a.a.c_2 diskCache = new com.android.a.a.c_2(cacheDir);

            // Set up the network
            f stack = new f();
            a_2 network = new a_2(stack);

            // Instantiate the RequestQueue with the cache and network.
            queue = new l(diskCache, network, (byte) 0);

            // Start the queue: stop any running dispatchers, then start new ones
            if (queue.i != null) {
                com.android.a.c_2 cacheDispatcher = queue.i;
                cacheDispatcher.a = true;
                cacheDispatcher.interrupt();
            }
            // Every slot is stopped before new dispatchers are created, so no old thread keeps
            // taking work from the queue.
            for (int stopIndex = 0; stopIndex < queue.h.length; stopIndex++) {
                if (queue.h[stopIndex] != null) {
                    g dispatcher = queue.h[stopIndex];
                    dispatcher.a = true;
                    dispatcher.interrupt();
                }
            }
            // The cache dispatcher is started before the network dispatchers.
            queue.i = new com.android.a.c_2(queue.c, queue.d, queue.e, queue.g);
            queue.i.start();
            for (; dispatcherIndex < queue.h.length; dispatcherIndex++) {
                g dispatcher = new g(queue.d, queue.f, queue.e, queue.g);
                queue.h[dispatcherIndex] = dispatcher;
                dispatcher.start();
            }
        }
        return queue;
    }

    public final void addRequest(int method, String url, Map<String, String> params, String tag, boolean cache, String cacheKey, int cacheTTL, m.b_2<String> listener, m.a_2 errorListener) {
        k request;
        request = new CachedStringRequest(method, url, params, cacheKey, cacheTTL, listener, errorListener);
        request.l = tag;

        // timeout
        request.j = new com.android.a.d_2(10000);

        // clear already cached responses
        if (!cache)
            getQueue(true).e.b(cacheKey);

        // Add the request to the RequestQueue.
        getQueue(true).a(request);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    final class CachedStringRequest extends h {

        String tag;
        Map<String, String> headers;
        long ttlMinutes;

        public CachedStringRequest(int method, String url, Map<String, String> headers, String cacheKey, long cacheTTL, m.b_2<String> listener, m.a_2 errorListener) {
            super(method, url, listener, errorListener);
            this.headers = headers;
            this.ttlMinutes = cacheTTL;
            this.tag = cacheKey;
        }

        @Override
        public final String a() {
            return tag;
        }

        @Override
        protected final Map<String, String> c() {
            return headers;
        }

        // for customizing cache storage according to TTL
        @Override
        protected final m<String> a(i response) {
            m<String> stringM;

            try {
                String parsed = new String(response.b);

                // The TTL is in minutes; with 5 minutes, the soft expiry is now plus 300000 ms and
                // the hard expiry is now plus 600000 ms.
                long expirationTime = ttlMinutes;
                long now = System.currentTimeMillis();

                Map<String, String> headers = response.c;
                // Stays 0 when the response has no Date header.
                long serverDate = 0;
                String serverEtag;
                String headerValue = headers.get("Date");

                if (headerValue != null) {
                    serverDate = com.android.a.a.d_2.a(headerValue);
                }

                serverEtag = headers.get("ETag");

                b_2.a_2 cacheEntry = new b_2.a_2();

                cacheEntry.a = response.b;
                cacheEntry.b = serverEtag;

                // Times are counted from when the response is parsed on the device, not from the
                // server date.
                cacheEntry.f = now + (expirationTime * 60 * 1000); // 1 minute == 60 seconds
                cacheEntry.e = now + (expirationTime * 2 * 60 * 1000); // twice the TTL

                cacheEntry.c = serverDate;
                cacheEntry.g = headers;

                stringM = m.a(parsed, cacheEntry);

            } catch (Exception e) {
                // Any parsing failure is reported to the error listener rather than thrown.
                e.printStackTrace();
                stringM = m.a(new r("Error parsing network response"));
            }

            return stringM;
        }
    }
}
