package com.welmenex.irib.player.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.welmenex.mobiletv.Saramad.R;

import java.io.IOException;

/**
 * Plays a video with a MediaPlayer on a SurfaceView, under a control bar (play/pause and a seek
 * bar). A tap on the video shows or hides the controls together with the activity's action bar.
 * Like VideoView, a seek asked for before the video is prepared is done once it is.
 */
public class FullscreenVideoLayout extends FrameLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private final MediaPlayer player = new MediaPlayer();
    private final View controls;
    private final ImageButton playButton;
    private final SeekBar seekBar;
    private AppCompatActivity activity;
    private View.OnClickListener gestureListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private boolean prepared;
    private int seekWhenPrepared;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateControls();
            postDelayed(this, 1000);
        }
    };

    private void updateControls() {
        seekBar.setProgress(getCurrentPosition());
        playButton.setImageResource(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.fullscreen_video_controls, this, true);
        ((SurfaceView) findViewById(R.id.fullscreen_video_surface)).getHolder().addCallback(this);
        controls = findViewById(R.id.fullscreen_video_controls);
        playButton = (ImageButton) findViewById(R.id.fullscreen_video_play);
        playButton.setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.fullscreen_video_seek);
        seekBar.setOnSeekBarChangeListener(this);
        player.setOnPreparedListener(this);
    }

    /**
     * The activity whose action bar is shown and hidden with the controls.
     */
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Told of every tap on the video, after the controls are toggled.
     */
    public void setGestureListener(View.OnClickListener listener) {
        this.gestureListener = listener;
    }

    public void setVideoURI(Uri uri) throws IOException {
        prepared = false;
        player.reset();
        player.setDataSource(getContext(), uri);
        player.prepareAsync();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        player.setOnErrorListener(listener);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        seekBar.setMax(mp.getDuration());
        if (seekWhenPrepared > 0) {
            mp.seekTo(seekWhenPrepared);
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    public void start() {
        if (prepared) {
            player.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            seekWhenPrepared = position;
        }
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void showControls() {
        controls.setVisibility(VISIBLE);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        removeCallbacks(progressUpdater);
        post(progressUpdater);
    }

    public void hideControls() {
        controls.setVisibility(GONE);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        removeCallbacks(progressUpdater);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (controls.getVisibility() == VISIBLE) {
                hideControls();
            } else {
                showControls();
            }
            if (gestureListener != null) {
                gestureListener.onClick(this);
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
        updateControls();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setDisplay(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(progressUpdater);
        player.release();
        super.onDetachedFromWindow();
    }
}
