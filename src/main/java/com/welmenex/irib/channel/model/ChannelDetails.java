/*
 * Adds description, frequency, intro, program-listing and stream fields on top of the basic
 * channel parse. The URL-like fields go through nullIfEmpty, so a missing value becomes null
 * rather than an empty string.
 */
package com.welmenex.irib.channel.model;

import org.json.JSONObject;

public class ChannelDetails extends Channel {

    public String about;

    public String frequency;

    public String intro;

    public String programsUrl;

    public String programsSelect;

    public long programsFlags;

    public String programsCookie;

    public String m3u8Url;

    /**
     * @return a valid or Null string
     */
    public static String nullIfEmpty(String str)
    {
        // Both the text "null" and an empty string count as absent; a null input is returned
        // unchanged.
        return str != null && (str.equals("null") || str.equals(""))
                ? null: str;
    }

    @Override
    public void parse(JSONObject json, int channelType)
    {
        super.parse(json, channelType);

        this.about = json.optString("about");
        this.frequency = json.optString("freq");
        this.intro = json.optString("intro");
        this.programsUrl = nullIfEmpty(json.optString("programs_url"));
        this.programsSelect = nullIfEmpty(json.optString("programs_select"));
        this.programsFlags = json.optLong("programs_flags");
        // Unlike the link fields around it, the cookie keeps an empty string when absent.
        this.programsCookie = json.optString("programs_cookie");
        this.m3u8Url = nullIfEmpty(json.optString("m3u8"));
    }
}
