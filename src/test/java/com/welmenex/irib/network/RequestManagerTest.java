/*
 * Tests RequestManager.CachedStringRequest, a Volley string request that carries its own cache key
 * and a lifetime in minutes. The helper builds one through the RequestManager singleton for the
 * application with null listeners, and the tests call parseNetworkResponse directly to check the
 * cache entry it builds and its error path.
 */
package com.welmenex.irib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    private RequestManager.CachedStringRequest request(Map<String, String> params) {
        // CachedStringRequest is an inner class, so it is created through a RequestManager
        // instance; the arguments are Volley method 1 (POST), the URL, the posted params, the
        // cache key, a lifetime of 5 and null listeners.
        return RequestManager.getInstance(RuntimeEnvironment.getApplication())
                .new CachedStringRequest(1, "https://streaming.example/api/getproducts.json", params, "products-key", 5, null, null);
    }

    @Test
    public void cacheEntryExpiresAfterTheTtlAndHardAfterTwice() {
        Map<String, String> params = new HashMap<>();
        params.put("page", "2");
        RequestManager.CachedStringRequest request = request(params);
        assertEquals("products-key", request.getCacheKey());
        assertEquals(params, request.getParams());

        Map<String, String> headers = new HashMap<>();
        headers.put("Date", "Thu, 01 Jan 2015 00:00:10 GMT");
        headers.put("ETag", "v1");
        // parseNetworkResponse reads the clock, so the expected expiry times are bracketed by
        // clock readings taken just before and after the call.
        long before = System.currentTimeMillis();
        Response<String> response = request.parseNetworkResponse(
                new NetworkResponse(200, "{\"status\":true}".getBytes(), headers, false));
        long after = System.currentTimeMillis();

        assertEquals("{\"status\":true}", response.result);
        // A lifetime of 5 gives a soft expiry 5 × 60000 = 300000 ms after parsing; the hard expiry
        // is twice that, 600000 ms.
        assertTrue(response.cacheEntry.softTtl >= before + 300000 && response.cacheEntry.softTtl <= after + 300000);
        assertTrue(response.cacheEntry.ttl >= before + 600000 && response.cacheEntry.ttl <= after + 600000);
        // serverDate is the Date header converted to epoch milliseconds, and the ETag header is
        // copied as is.
        assertEquals(1420070410000L, response.cacheEntry.serverDate);
        assertEquals("v1", response.cacheEntry.etag);
    }

    @Test
    public void aResponseThatCannotBeParsedBecomesAnError() {
        // An empty body with null headers cannot be parsed, and the request reports an error
        // response instead of throwing.
        Response<String> response = request(new HashMap<>()).parseNetworkResponse(
                new NetworkResponse(200, new byte[0], null, false));
        assertFalse(response.isSuccess());
    }
}
