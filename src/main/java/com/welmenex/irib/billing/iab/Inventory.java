package com.welmenex.irib.billing.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's details of the queried SKUs, by SKU.
 */
public final class Inventory {
    public final Map<String, Product> skuDetails = new HashMap<String, Product>();
}
