package com.welmenex.irib.billing.iab;

import org.json.JSONObject;

/**
 * An in-app product (SKU), read from the store's SKU details or the server's product list, which
 * both use the keys productId, title and price.
 */
public final class Product {
    public final String sku;
    public final String title;
    public final String price;

    public Product(JSONObject json) {
        sku = json.optString("productId");
        title = json.optString("title");
        price = json.optString("price");
    }
}
