/*
 * Plays a stream full screen in an ExoMedia EMVideoView, with the same intent extras, intro
 * request, resume prompt and lifecycle steps as FullscreenPlayerActivity. onCreate wires the touch
 * listener and the title and intro clicks, requests the product's intro when a product id is
 * given, then calls startPlayback. When the stream is prepared, onPrepared starts the video and
 * may open a dialog whose ResumePromptListener_ seeks back to the position onPause saved. Unlike
 * the other activity, auto-hide here hides only the action bar and system bars and leaves the
 * view's own controls alone, and a failure of any exception type in setVideoURI is caught.
 */
package com.welmenex.irib.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.MediaLink;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.NetworkTask;
import com.welmenex.irib.player.util.BaseContextWrapper;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Same player as FullscreenPlayerActivity, but built on the ExoMedia view.
 */
public class FullscreenPlayerActivity_ extends BetterActivity
        implements View.OnClickListener, ApiTask.ApiTaskListener
{
    /**
     * Player view found by the videoview id in the ExoMedia layout; unlike the other activity,
     * nothing else is handed to it.
     */
    com.devbrackets.android.exomedia.ui.widget.EMVideoView videoView;

    View loadingView;
    ImageView introImage;
    /**
     * Filled by onResponse from the intro object; onClick follows its uri.
     */
    MediaLink productIntro;

    boolean isFirstLoad = false;
    private final Handler uiHandler = new Handler();
    private String streamUrl;
    private String productId;
    /**
     * Read from productStartTime, which yields 0 when absent, and then no initial seek happens.
     */
    private int startTime;
    /**
     * Guards the resume dialog so it appears at most once for this activity instance.
     */
    private boolean resumePromptShown;
    private boolean controlsVisible;
    private View systemUiTarget;
    private final Runnable hideSystemUiRunnable = new Runnable()
    {
        @Override
        @SuppressLint("InlinedApi")
        public final void run()
        {
            // Same immersive-sticky flag set as the other player: the bars are hidden and the
            // layout is held stable, so the video does not jump when they return.
            FullscreenPlayerActivity_.this.systemUiTarget
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    private final Runnable showControlsRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            FullscreenPlayerActivity_.this.videoView.showControls();
        }
    };

    private final Runnable autoHideRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            ActionBar ab = FullscreenPlayerActivity_.this.getDelegate().getSupportActionBar();
            if (ab != null)
                ab.hide();
            // Unlike the other activity, this does not hide the view's controls; it only clears
            // controlsVisible, drops any pending showControlsRunnable and hides the system bars
            // 300 ms later.
            FullscreenPlayerActivity_.this.controlsVisible = false;
            FullscreenPlayerActivity_.this.uiHandler.removeCallbacks(FullscreenPlayerActivity_.this.showControlsRunnable);
            FullscreenPlayerActivity_.this.uiHandler.postDelayed(FullscreenPlayerActivity_.this.hideSystemUiRunnable, 300L);
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public final boolean onTouch(View view, MotionEvent event)
        {
            // Every touch restarts the 3-second countdown; returning false lets the view still
            // process the touch.
            FullscreenPlayerActivity_.this.scheduleAutoHide(3000);
            return false;
        }
    };

    /**
     * Called by ResumePromptListener_; an IllegalStateException from seeking in a bad player state
     * is printed and ignored.
     */
    final void seekTo(final int position)
    {
        try
        {
            videoView.seekTo(position);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    private void scheduleAutoHide(int delayMillis)
    {
        // Cancel before posting so only one auto-hide is queued: a call with 3000 at 1000 ms
        // replaces one due at 100 ms, and the hide runs at 4000 ms.
        this.uiHandler.removeCallbacks(this.autoHideRunnable);
        this.uiHandler.postDelayed(this.autoHideRunnable, delayMillis);
    }

    private void startPlayback()
    {
        if (this.streamUrl == null)
            return;

        try
        {
            // Any exception while parsing or setting the URI is printed, and setup continues with
            // the listeners.
            videoView.setVideoURI(Uri.parse(this.streamUrl));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Returning true marks every error as handled, as in the other activity: the loading view
        // gives way to a message.
        videoView.setOnErrorListener(new OnErrorListener()
        {
            @Override
            public final boolean onError()
            {
                FullscreenPlayerActivity_.this.loadingView.setVisibility(View.GONE);
                FullscreenPlayerActivity_.this.showMessageDialog(0, R.string.stream_general_error_unknown, R.string.dialog_ok, 0, 0, null, null, null, true);
                return true;
            }
        });

        videoView.setOnPreparedListener(new OnPreparedListener()
        {
            @Override
            public final void onPrepared()
            {
                FullscreenPlayerActivity_.this.introImage.setVisibility(View.GONE);
                FullscreenPlayerActivity_.this.loadingView.setVisibility(View.GONE);
                FullscreenPlayerActivity_.this.videoView.start();
                // Offer to continue from the position saved for this product
                if ((!FullscreenPlayerActivity_.this.resumePromptShown) && (FullscreenPlayerActivity_.this.productId.length() > 0))
                {
                    // A stored position of 0 or less means nothing to resume.
                    int lastPosition = AppUtils.getIntPreference(FullscreenPlayerActivity_.this, FullscreenPlayerActivity_.this.productId);
                    if (lastPosition > 0)
                    {
                        // Marked before the dialog is built, so a repeated prepare cannot stack a
                        // second prompt.
                        FullscreenPlayerActivity_.this.resumePromptShown = true;
                        BetterActivity.showMessageDialog(FullscreenPlayerActivity_.this,
                                R.string.dialog_player_resume_title,
                                R.string.dialog_player_resume_prompt,
                                0,
                                R.string.dialog_yes,
                                R.string.dialog_no,
                                null,
                                new ResumePromptListener_(FullscreenPlayerActivity_.this, lastPosition),
                                null,
                                true);
                    }
                }
            }
        });

        // Seeks straight after the source is set; the seekTo wrapper absorbs a state error if the
        // player is not yet prepared.
        if (this.startTime > 0)
        {
            seekTo(this.startTime);
        }
    }

    @Override
    public final void onResponse(int requestId, JSONObject response)
    {
        // A response that arrives while the video plays is ignored, so the intro never covers
        // running playback.
        if (!this.videoView.isPlaying())
        {
            this.productIntro = new MediaLink();
            try
            {
                // If the intro key or its fields are missing, the exception is printed and the
                // image view is shown anyway.
                response = response.getJSONObject("intro");
                this.productIntro.parseJson(response);
                Glide.with(this).load(this.productIntro.imageUrl).into(this.introImage);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            this.introImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean handleNetworkError(int requestId, boolean canRetry)
    {
        // Every request id and retry flag get true here, matching handleNoInternet.
        return true;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(BaseContextWrapper.wrap(base));
    }

    @Override
    public final boolean handleNoInternet(int requestId)
    {
        return true;
    }

    @Override
    public void onClick(View view)
    {
        String url;
        Intent intent;
        if (view.getId() == R.id.fullscreen_intro_image)
        {
            url = this.productIntro.uri;
            // Only a non-null link longer than three characters is opened; for example, an empty
            // string or "abc" does nothing.
            if ((url != null) && (url.length() > 3))
            {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }
        else
        {
            // The title bar click switches setViewDirection to mode 2 from the 0 set in onCreate.
            if (view.getId() == R.id.fullscreen_title_layout)
                setViewDirection(view, 2);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_exomedia_player_layout);
        videoView = (com.devbrackets.android.exomedia.ui.widget.EMVideoView) findViewById(R.id.videoview);
        videoView.setOnTouchListener(this.touchListener);
        // True until the first auto-hide, since the action bar starts out shown.
        this.controlsVisible = true;
        this.systemUiTarget = videoView;
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.fullscreen_title_layout);
        setViewDirection(titleLayout, 0);
        titleLayout.setOnClickListener(this);
        this.introImage = ((ImageView) findViewById(R.id.fullscreen_intro_image));
        this.introImage.setOnClickListener(this);
        this.loadingView = findViewById(R.id.fullscreen_stream_loading);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            this.streamUrl = extras.getString("streamLink");

            String title = extras.getString("caption");
            if (title != null)
                AppUtils.setTextOrHide((TextView) findViewById(R.id.fullscreen_title), title);
            setTitle(title);
            this.startTime = extras.getInt("productStartTime");
            // The empty default keeps productId non-null once extras exist and disables the intro
            // request and the resume prompt.
            this.productId = extras.getString("productID", "");
            if (this.productId.length() > 0)
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("product", this.productId);
                // The result returns through onResponse; the activityName tag is what onStop uses
                // to cancel it.
                new ApiTask(this, ProfileHelper.addAuthParams(this, params), 6, this, false).request(BetterActivity.activityName, false, 0);
            }

            startPlayback();
        }

    }

    @Override
    protected void onPause()
    {
        // Saves the playback position under the product id on each pause; the next onPrepared
        // reads it back.
        AppUtils.putIntPreference(this,
                this.productId,
                this.videoView.getCurrentPosition());
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Hide the chrome 100 ms after creation.
        scheduleAutoHide(100);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        try
        {
            // Resumes playback; if the view throws IllegalStateException, startPlayback sets the
            // source up again.
            videoView.start();

        }
        catch (IllegalStateException e)
        {
            startPlayback();
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            videoView.pause();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        // Asks NetworkTask to cancel tasks tagged with activityName, the intro request among them.
        NetworkTask.cancelAll(this, activityName);
        super.onStop();
    }


}
