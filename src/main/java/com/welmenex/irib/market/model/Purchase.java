package com.welmenex.irib.market.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A new purchase starts with status 0, no token and an empty item list.
 */
public final class Purchase {

    public int quantity;
    public int status;
    public String title;
    public String description;
    public String sku;
    public List<Product> items;
    public String token;

    public Purchase(String sku) {
        token = null;
        status = 0;
        this.sku = sku;
        items = new ArrayList<>();
    }
}
