/*
 * Reads a provider's id, name and avatar URL from JSON. ProviderDetail and ProviderPackage call
 * this and then add their own fields.
 */
package com.welmenex.irib.market.model;

import org.json.JSONObject;

public class Provider {

    public int providerId;
    public String name = null;
    public String avatar = null;

    public void parseJson(JSONObject json) {
        providerId = json.optInt("id");
        name = json.optString("name");
        avatar = json.optString("avatar");
    }

}
