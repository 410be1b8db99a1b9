/*
 * Lets the play fragment pass its stream URL to the hosting activity.
 */
package com.welmenex.irib.channel;

interface ChannelDataCallbacks {
    void setStreamUrl(String url);
}
