/*
 * Adds three side stream links, read from keys s1 to s3 after the inherited detail parse; each is
 * null when missing, empty or "null".
 */
package com.welmenex.irib.channel.model;

import org.json.JSONObject;

/**
 * Channel details parser, with side stream links.
 */
public final class ChannelSideLinks extends ChannelDetails {

    public String sideLink1;

    public String sideLink2;

    public String sideLink3;

    @Override
    public final void parse(JSONObject json, int channelType) {
        super.parse(json, channelType);

        this.sideLink1 = nullIfEmpty(json.optString("s1"));
        this.sideLink2 = nullIfEmpty(json.optString("s2"));
        this.sideLink3 = nullIfEmpty(json.optString("s3"));
    }
}
