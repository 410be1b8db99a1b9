/*
 * Extends Provider with package dates, prices and a channel provider id. parseJsonLocalized is the
 * entry point and fills the base fields first.
 */
package com.welmenex.irib.market.model;

import android.content.Context;

import com.welmenex.irib.AppUtils;

import org.json.JSONObject;

public final class ProviderPackage extends Provider {

    public String startDate;
    public String endDate;
    int price;
    public int channelProviderId;
    int channelPrice;

    public final void parseJsonLocalized(Context context, JSONObject json) {
        super.parseJson(json);

        // The dates are kept as strings with their digits localized for display.
        startDate = AppUtils.localizeDigits(context, json.optString("startdate"));
        endDate = AppUtils.localizeDigits(context, json.optString("enddate"));
        price = json.optInt("price");
        channelPrice = json.optInt("channelprice");
        // Read from "providerId", which is separate from providerId; the base parse takes that
        // from "id".
        channelProviderId = json.optInt("providerId");
    }

}
