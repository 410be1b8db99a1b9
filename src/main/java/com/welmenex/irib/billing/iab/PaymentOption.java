/*
 * Holds one payment option read from a server JSON object: its type, title, description and url.
 * The type string must name a PaymentType constant exactly, else valueOf throws
 * IllegalArgumentException; missing text fields become empty strings.
 */
package com.welmenex.irib.billing.iab;

import org.json.JSONObject;

public final class PaymentOption {
    public enum PaymentType {
        BANK, GOOGLE, BAZAAR, IRANCELL, MYKET, TCI
    }

    public PaymentType type;
    public String title;
    public String description;
    /** The bank's payment page, for a BANK option. */
    public String url;

    public PaymentOption(JSONObject json) {
        type = PaymentType.valueOf(json.optString("type"));
        title = json.optString("title");
        description = json.optString("description");
        url = json.optString("url");
    }
}
