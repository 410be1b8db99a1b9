package com.welmenex.irib.billing.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's details (JSON) of the queried SKUs, by SKU.
 */
public final class Inventory {
    /**
     * Key is the productId, value the JSON the store returned for it.
     */
    public final Map<String, String> skuDetails = new HashMap<String, String>();
}
