/*
 * Plays a stream full screen in a FullscreenVideoLayout and hides the action bar, player controls
 * and system bars shortly after start and again three seconds after the last touch. onCreate reads
 * the launching intent's extras, asks the server for the product's intro when a product id is
 * given, then calls startPlayback, which sets the URI, the error and prepared listeners and any
 * start offset. Once the stream is prepared, the intro image and loading view are hidden and
 * playback starts. At most once per activity instance, a dialog then offers the position that
 * onPause stored under the product id, and ResumePromptListener calls back into seekTo.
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
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.MediaLink;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.NetworkTask;
import com.welmenex.irib.player.util.BaseContextWrapper;
import com.welmenex.irib.player.widgets.FullscreenVideoLayout;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FullscreenPlayerActivity extends BetterActivity
  implements View.OnClickListener, ApiTask.ApiTaskListener
{
  FullscreenVideoLayout videoLayout;
  View loadingView;
  ImageView introImage;
  /**
   * Parsed from the intro object of the product response; null until onResponse runs, and onClick
   * reads its uri.
   */
  MediaLink productIntro;

  private final Handler uiHandler = new Handler();
  private String streamUrl;
  private String productId;
  /**
   * Offset from the productStartTime extra; Bundle.getInt gives 0 when it is missing, which skips
   * the initial seek.
   */
  private int startTime;
  /**
   * Set just before the resume dialog appears, so a later prepare in the same instance, such as
   * after onStart restarts playback, does not prompt again.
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
      // Low profile, fullscreen and hide-navigation remove the bars; immersive sticky lets a swipe
      // show them briefly, and the layout flags keep the content from resizing as they come and
      // go.
      FullscreenPlayerActivity.this.systemUiTarget
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  };

  /**
   * Calls showControls. It is only ever removed from the handler here, never posted.
   */
  private final Runnable showControlsRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      FullscreenPlayerActivity.this.videoLayout.showControls();
    }
  };

  /**
   * Hides the action bar and player controls. It also cancels any pending showControlsRunnable and
   * queues the system UI hide.
   */
  private final Runnable autoHideRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      // The support action bar is null when the theme provides none, hence the check.
      ActionBar ab = FullscreenPlayerActivity.this.getDelegate().getSupportActionBar();
      if (ab != null)
        ab.hide();
      FullscreenPlayerActivity.this.videoLayout.hideControls();
      FullscreenPlayerActivity.this.controlsVisible = false;
      FullscreenPlayerActivity.this.uiHandler.removeCallbacks(FullscreenPlayerActivity.this.showControlsRunnable);
      FullscreenPlayerActivity.this.uiHandler.postDelayed(FullscreenPlayerActivity.this.hideSystemUiRunnable, 300L);
    }
  };

  private final View.OnTouchListener touchListener = new View.OnTouchListener()
  {
    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
      // Each touch pushes the auto-hide back to 3 seconds; returning false leaves the touch
      // unconsumed so the video layout still handles it.
      FullscreenPlayerActivity.this.scheduleAutoHide(3000);
      return false;
    }
  };

  /**
   * Package-private so ResumePromptListener can call it; an IllegalStateException from a player
   * not ready to seek is printed and swallowed.
   */
  final void seekTo(int position)
  {
    try
    {
      this.videoLayout.seekTo(position);
      return;
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
    }
  }

  private void scheduleAutoHide(int delayMillis)
  {
    // Removing first keeps a single pending auto-hide, so the latest call wins: touches at 0 ms
    // and 2000 ms hide everything at 5000 ms.
    this.uiHandler.removeCallbacks(this.autoHideRunnable);
    this.uiHandler.postDelayed(this.autoHideRunnable, delayMillis);
  }

  private void startPlayback()
  {
    // Without a stream URL no source or listeners are set.
    if (this.streamUrl == null)
      return;

    try
    {
      // An IOException is printed and the listeners below are still attached.
      this.videoLayout.setVideoURI(Uri.parse(this.streamUrl));
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    // Returning true marks every error as handled, so the player's default error handling does not
    // run: the loading view gives way to a message.
    this.videoLayout.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener()
    {
      @Override
      public final boolean onError(android.media.MediaPlayer mp, int what, int extra)
      {
        FullscreenPlayerActivity.this.loadingView.setVisibility(View.GONE);
        FullscreenPlayerActivity.this.showMessageDialog(0, R.string.stream_general_error_unknown, R.string.dialog_ok, 0, 0, null, null, null, true);
        return true;
      }
    });

    this.videoLayout.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener()
    {
      @Override
      public final void onPrepared(android.media.MediaPlayer mp)
      {
        FullscreenPlayerActivity.this.introImage.setVisibility(View.GONE);
        FullscreenPlayerActivity.this.loadingView.setVisibility(View.GONE);
        FullscreenPlayerActivity.this.videoLayout.start();
        // Offer to continue from the position saved for this product
        if ((!FullscreenPlayerActivity.this.resumePromptShown) && (FullscreenPlayerActivity.this.productId.length() > 0))
        {
          int lastPosition = AppUtils.getIntPreference(FullscreenPlayerActivity.this, FullscreenPlayerActivity.this.productId);
          if (lastPosition > 0)
          {
            FullscreenPlayerActivity.this.resumePromptShown = true;
            BetterActivity.showMessageDialog(FullscreenPlayerActivity.this,
              R.string.dialog_player_resume_title,
              R.string.dialog_player_resume_prompt,
              0,
              R.string.dialog_yes,
              R.string.dialog_no,
              null,
              new ResumePromptListener(FullscreenPlayerActivity.this, lastPosition),
              null,
              true);
          }
        }
      }
    });

    // The start offset is applied right after setting the URI, before preparation finishes; seekTo
    // absorbs an IllegalStateException if the player is not ready.
    if (this.startTime > 0)
    {
      seekTo(this.startTime);
    }
  }

  @Override
  public final void onResponse(int requestId, JSONObject response)
  {
    // The intro is only shown while nothing plays, so a late response does not cover the video; an
    // earlier one is hidden again by onPrepared.
    if (!this.videoLayout.isPlaying())
    {
      this.productIntro = new MediaLink();
      try
      {
        // Any failure, such as a missing intro key, is printed; the image is still made visible
        // afterwards.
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
    // Returns true for every request and retry flag, as handleNoInternet does.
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
      // A missing link or one of three characters or fewer is ignored; a longer one opens with
      // ACTION_VIEW.
      if ((url != null) && (url.length() > 3))
      {
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
      }
    }
    else if (view.getId() == R.id.fullscreen_title_layout)
    {
      // Clicking the title bar reapplies setViewDirection with mode 2, where onCreate used 0.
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
    setContentView(R.layout.fullscreen_video_player_layout);
    this.videoLayout = (FullscreenVideoLayout)findViewById(R.id.videoview);
    // The layout gets this activity and uses it as its gesture listener.
    this.videoLayout.setActivity(this);
    this.videoLayout.setGestureListener(this);
    this.videoLayout.setOnTouchListener(this.touchListener);
    this.controlsVisible = true;
    this.systemUiTarget = this.videoLayout;
    LinearLayout titleLayout = (LinearLayout)findViewById(R.id.fullscreen_title_layout);
    setViewDirection(titleLayout, 0);
    titleLayout.setOnClickListener(this);
    this.introImage = ((ImageView)findViewById(R.id.fullscreen_intro_image));
    this.introImage.setOnClickListener(this);
    this.loadingView = findViewById(R.id.fullscreen_stream_loading);

    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      this.streamUrl = extras.getString("streamLink");
      String title = extras.getString("caption");
      if (title != null)
        AppUtils.setTextOrHide((TextView)findViewById(R.id.fullscreen_title), title);
      setTitle(title);
      this.startTime = extras.getInt("productStartTime");
      // Defaults to an empty string, so productId is non-null whenever extras exist; empty means
      // no intro request and no resume prompt.
      this.productId = extras.getString("productID", "");
      if (this.productId.length() > 0)
      {
        Map<String, String> params = new HashMap<String, String>();
        params.put("product", this.productId);
        // The reply comes back through onResponse; tagging the request with activityName lets
        // onStop cancel it.
        new ApiTask(this, ProfileHelper.addAuthParams(this, params), 6, this, false).request(BetterActivity.activityName, false, 0);
      }
      startPlayback();
    }
  }

  @Override
  protected void onPause()
  {
    // Stores the current position under the product id on every pause, which the next prepare
    // reads to offer resuming.
    AppUtils.putIntPreference(this, this.productId, this.videoLayout.getCurrentPosition());
    super.onPause();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // The first auto-hide runs 100 ms after creation, so the chrome disappears almost at once.
    scheduleAutoHide(100);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    try
    {
      // Resumes the prepared player; if start throws IllegalStateException, the source is set up
      // again instead.
      this.videoLayout.start();
      return;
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
      this.videoLayout.pause();
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
    }
    // Asks NetworkTask to cancel tasks tagged with activityName, which includes the intro request
    // started in onCreate.
    NetworkTask.cancelAll(this, activityName);
    super.onStop();
  }
}
