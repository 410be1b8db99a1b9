package com.welmenex.irib.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it in INAPP_PURCHASE_DATA; the server verifies its token.
 */
public final class Purchase {
    public final String sku;
    public final String token;
    public final String developerPayload;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // productId and purchaseToken are required and throw JSONException when missing;
        // developerPayload defaults to "".
        sku = o.getString("productId");
        token = o.getString("purchaseToken");
        developerPayload = o.optString("developerPayload");
    }
}
