/*
 * Adds six stream URLs, one per quality level from 64 to 1024, read from the q-prefixed keys after
 * the inherited detail parse; a missing, empty or "null" value leaves that URL null.
 */
package com.welmenex.irib.channel.model;

import org.json.JSONObject;

/**
 * Channel details parser, with quality stream links.
 */
public final class ChannelQualityLinks extends ChannelDetails {

    public String quality64Url;

    public String quality128Url;

    public String quality192Url;

    public String quality256Url;

    public String quality512Url;

    public String quality1024Url;

    @Override
    public final void parse(JSONObject json, int channelType) {
        // Runs first so the base and detail fields are set before the quality links.
        super.parse(json, channelType);

        this.quality64Url = nullIfEmpty(json.optString("q64"));
        this.quality128Url = nullIfEmpty(json.optString("q128"));
        this.quality192Url = nullIfEmpty(json.optString("q192"));
        this.quality256Url = nullIfEmpty(json.optString("q256"));
        this.quality512Url = nullIfEmpty(json.optString("q512"));
        this.quality1024Url = nullIfEmpty(json.optString("q1024"));
    }
}
