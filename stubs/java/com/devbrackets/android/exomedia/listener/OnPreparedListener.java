package com.devbrackets.android.exomedia.listener;

/**
 * Stands in for ExoMedia's OnPreparedListener (com.devbrackets.android.exomedia, 3.x API), which
 * no registry serves: told when the video is ready to play.
 */
public interface OnPreparedListener {
    void onPrepared();
}
