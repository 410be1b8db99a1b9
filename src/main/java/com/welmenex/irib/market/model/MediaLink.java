/*
 * Reads a URI and an image URL from a JSON object; missing keys give empty strings.
 */
package com.welmenex.irib.market.model;

import org.json.JSONObject;

public final class MediaLink {

    public String uri;
    public String imageUrl;

    public final void parseJson(JSONObject json) {
        uri = json.optString("uri");
        imageUrl = json.optString("image");
    }
}
