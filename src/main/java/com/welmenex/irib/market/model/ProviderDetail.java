/*
 * Extends Provider with contact details, a header background, ownership, a free flag and an end
 * date, all read from JSON after the base fields.
 */
package com.welmenex.irib.market.model;

import org.json.JSONObject;

public final class ProviderDetail extends Provider {

    public String info;
    public String website;
    public String email;
    public String phone;
    public String headerBg;
    public boolean owned;
    public boolean free;
    public String endDate;

    @Override
    public final void parseJson(JSONObject json) {
        super.parseJson(json);

        info = json.optString("info");
        website = json.optString("website");
        email = json.optString("email");
        phone = json.optString("phone");
        headerBg = json.optString("headerbg");
        owned = json.optBoolean("owns");
        // Free only when the price is exactly 0. A missing price also defaults to 0 and so counts
        // as free.
        free = json.optInt("price", 0) == 0;
        endDate = json.optString("endDate");
    }
}
