package com.devbrackets.android.exomedia.listener;

/**
 * Stands in for ExoMedia's OnErrorListener (com.devbrackets.android.exomedia, 3.x API), which no
 * registry serves: told of a playback error; true means it was handled.
 */
public interface OnErrorListener {
    boolean onError();
}
