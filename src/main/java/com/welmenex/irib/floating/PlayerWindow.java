/*
 * A floating window that plays a video stream. onCreateContent inflates a video view and a loading
 * wheel into the window's layout. On MESSAGE_DATA, onMessage looks up that window's views, sets
 * the stream path and the caption title, and installs listeners that either start playback when
 * ready or hide the wheel and warn on error. Windows start square, sized from a dimension
 * resource, and the video is resized whenever the window's size changes. The videoView and
 * loadingWheel fields hold whichever window's views were most recently created or last received
 * data.
 */
package com.welmenex.irib.floating;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.irib.floating.window.FloatingWindow;
import com.welmenex.irib.floating.window.view.FloatingWindowView;
import com.welmenex.irib.ui.widgets.ProgressWheel;
import com.welmenex.irib.ui.widgets.ResizeableVideoView;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

/**
 * Floating VideoPlayer window
 */
public class PlayerWindow extends MultiWindow
{
    String caption = "";
    String streamLink = "";
    ResizeableVideoView videoView;
    ProgressWheel loadingWheel;

    @Override
    public final void onMessage(int id, int type, Bundle data)
    {
        // Only MESSAGE_DATA is handled; any other message type is ignored.
        switch (type) {
            // update the played stream
            case MESSAGE_DATA:
                // The data bundle must not be null for this message type.
                caption = data.getString("caption");
                streamLink = data.getString("streamLink");
                // Each window has its own views (made by onCreateContent): those of this id play it
                videoView = (ResizeableVideoView) getWindowView(id).findViewById(R.id.floating_video_view);
                loadingWheel = (ProgressWheel) getWindowView(id).findViewById(R.id.floating_video_loading);
                // The anonymous listeners use these final copies, so a later reassignment of the
                // fields by another window does not redirect them.
                final ResizeableVideoView video = videoView;
                final ProgressWheel wheel = loadingWheel;
                videoView.setVideoPath(streamLink);

                // Show the caption on the window title
                FloatingWindowView window = getWindowView(id);
                if (window != null) {
                    View title = window.findViewById(R.id.title);
                    if (title instanceof TextView) {
                        ((TextView) title).setText(caption);
                    }
                }

                // Returning true marks the error handled, so no system error dialog appears; the
                // loading wheel gives way to a message.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        wheel.setVisibility(View.GONE);
                        BetterActivity.showToast(PlayerWindow.this, R.string.stream_general_error_unknown, Toast.LENGTH_SHORT, BetterActivity.ToastType.WARNING);
                        return true;
                    }
                });

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Playback starts only once the stream is prepared, and the wheel stays
                        // visible until then.
                        video.start();
                        wheel.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }


    @Override
    public final void onCreateContent(FrameLayout layout)
    {
        LayoutInflater inflater =
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View RootLayout = inflater.inflate(R.layout.floating_player, layout, true);

        videoView = (ResizeableVideoView)
            RootLayout.findViewById(R.id.floating_video_view);
        videoView.setZOrderOnTop(true);

        loadingWheel = (ProgressWheel)
            RootLayout.findViewById(R.id.floating_video_loading);
        // Stays visible until the listeners set in onMessage hide it on prepare or error.
        loadingWheel.setVisibility(View.VISIBLE);
    }

    @Override
    public final FloatingWindow.WindowParams createLayoutParams(int id)
    {
        // Responsive window view
        Resources resources = getResources();
        // The same size is used for both width and height, so every window starts square.
        int size = resources.getDimensionPixelSize(R.dimen.centered_layout_width);

        return new FloatingWindow.WindowParams(id, size, size,
                Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public final void onSizeChanged(int id)
    {
        // Uses this id's own view, so each window fits its own video to its current width and
        // height.
        FloatingWindowView view = getWindowView(id);
        ((ResizeableVideoView) view.findViewById(R.id.floating_video_view)).resize(view.getWidth(), view.getHeight());
    }

    @Override
    public final int getThemeRes() {
        return android.R.style.Theme_Black;
    }

}
