package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * Stands in for the old ExoMedia video view (com.devbrackets.android.exomedia.ui.widget.EMVideoView,
 * 3.x API), which no registry serves (Maven Central has only 5.x): a VideoView with a
 * MediaController as its controls, taking ExoMedia's listener types.
 */
public class EMVideoView extends VideoView {

    private final MediaController controls;

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controls = new MediaController(context);
        setMediaController(controls);
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared();
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError();
            }
        });
    }

    public void showControls() {
        controls.show();
    }
}
