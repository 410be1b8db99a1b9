/*
 * Reads a purchase receipt from JSON: sku, payload, token, status and credit amounts. Missing keys
 * give an empty string or 0.
 */
package com.welmenex.irib.market.model;

import org.json.JSONObject;

public final class PurchaseReceipt {

    public String sku;
    public int payload;
    String token;
    int finalStatus;
    int creditBought;
    int giftCredit;
    int newCreditAmount;

    public final void parseJson(JSONObject json) {
        sku = json.optString("sku");
        payload = json.optInt("payload");
        token = json.optString("token");
        finalStatus = json.optInt("finalStatus");
        // The JSON key is spelled "creditBuyed".
        creditBought = json.optInt("creditBuyed");
        giftCredit = json.optInt("giftCredit");
        newCreditAmount = json.optInt("newCreditAmount");
    }
}
