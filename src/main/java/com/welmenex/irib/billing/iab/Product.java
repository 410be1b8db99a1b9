package com.welmenex.irib.billing.iab;

import org.json.JSONObject;

/**
 * An in-app product (SKU) of the server's list: type credit or sub (a subscription), with the
 * title and price to show.
 */
public final class Product {
    public final String sku;
    public final String type;
    public final String title;
    public final String price;

    public Product(JSONObject json) {
        // optString gives "" for a missing field, so incomplete JSON never throws here.
        sku = json.optString("sku");
        type = json.optString("type");
        title = json.optString("title");
        price = json.optString("price");
    }
}
