/*
 * Holds a channel's id, name and logo URL, filled from JSON by parse; the logo URL is built from
 * the raw icon value and the channel type.
 */
package com.welmenex.irib.channel.model;

import com.welmenex.irib.AppUtils;

import org.json.JSONObject;

public class Channel {

    public int id;

    public String name;

    public String icon;

    public void parse(JSONObject json, int channelType)
    {
        // parse only necessary properties
        this.id = json.optInt("_id");
        this.name = json.optString("name");
        this.icon = AppUtils.getLogoUrl(
                json.optString("icon"), channelType);
    }
}
