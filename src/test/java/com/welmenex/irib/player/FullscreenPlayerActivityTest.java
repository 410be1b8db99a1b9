package com.welmenex.irib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.Await;
import com.welmenex.irib.channel.ChannelActivity;
import com.welmenex.irib.player.widgets.FullscreenVideoLayout;
import com.welmenex.mobiletv.Saramad.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FullscreenPlayerActivityTest {

    public static final String STREAM = "http://live.example/live/tv-1.m3u8";
    public static final String TEASER = "http://live.example/media/1001-teaser.mp4";

    @Before
    public void registerStreams() {
        // Both are prepared 2 s after they are asked for
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 2000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TEASER), new ShadowMediaPlayer.MediaInfo(600000, 2000));
    }

    /** Opens a channel screen and waits for its stream links to arrive from the server. */
    public static ChannelActivity openChannel() {
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class,
                new Intent().putExtra("chType", 0).putExtra("chID", 1)).setup().get();
        Await.until(() -> channel.findViewById(R.id.channel_header_layout).getVisibility() == View.VISIBLE);
        return channel;
    }

    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void channelFullscreenButtonPlaysTheStreamAndATapBringsBackTheControls() {
        ChannelActivity channel = openChannel();
        channel.findViewById(R.id.channel_fullscreen_btn).performClick();
        FullscreenPlayerActivity player = Robolectric.buildActivity(FullscreenPlayerActivity.class,
                shadowOf(channel).getNextStartedActivity()).setup().get();
        FullscreenVideoLayout video = player.findViewById(R.id.videoview);
        assertEquals("Channel One", ((TextView) player.findViewById(R.id.fullscreen_title)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());
        assertFalse(video.isPlaying());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());
        // The chrome hid itself 100 ms after the start
        assertFalse(player.getSupportActionBar().isShowing());
        assertEquals(View.GONE, player.findViewById(R.id.fullscreen_video_controls).getVisibility());

        tap(video);
        assertTrue(player.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, player.findViewById(R.id.fullscreen_video_controls).getVisibility());
        tap(video);
        assertFalse(player.getSupportActionBar().isShowing());
    }

    /** The player a product opens, as AppUtils starts it. */
    static <T extends Activity> ActivityController<T> openProduct(Class<T> cls, int startTime) {
        FullscreenPlayerActivity from = Robolectric.buildActivity(FullscreenPlayerActivity.class).setup().get();
        AppUtils.openFullscreenPlayer(from, "1001", "The Long Road", TEASER, startTime);
        Intent intent = shadowOf(from).getNextStartedActivity().setClassName(from, cls.getName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void productIntroShowsUntilPlaybackAndOpensItsLinkThenPlaybackStartsAtTheStartTime() {
        FullscreenPlayerActivity player = openProduct(FullscreenPlayerActivity.class, 30000).get();
        View intro = player.findViewById(R.id.fullscreen_intro_image);
        Await.until(() -> intro.getVisibility() == View.VISIBLE);
        intro.performClick();
        Intent link = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://media-app.example/products/?sort=newest"), link.getData());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        FullscreenVideoLayout video = player.findViewById(R.id.videoview);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, intro.getVisibility());
        // Started at the start time, and played on as the clock moved
        assertTrue(video.getCurrentPosition() >= 30000 && video.getCurrentPosition() < 32000);
        // The saved position of a first showing is 0: nothing to resume
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void positionSavedOnPauseIsOfferedOnTheNextOpeningAndYesSeeksThere() {
        ActivityController<FullscreenPlayerActivity> first = openProduct(FullscreenPlayerActivity.class, 45000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        int position = ((FullscreenVideoLayout) first.get().findViewById(R.id.videoview)).getCurrentPosition();
        assertTrue(position >= 45000);
        first.pause().stop().destroy();
        assertEquals(position, AppUtils.getIntPreference(first.get(), "1001"));

        FullscreenPlayerActivity player = openProduct(FullscreenPlayerActivity.class, 0).get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        FullscreenVideoLayout video = player.findViewById(R.id.videoview);
        assertTrue(video.getCurrentPosition() < 1000);
        // "Yes" is the dialog's negative button, "No" its neutral one
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog calls its button listener through the looper
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(position, video.getCurrentPosition());
    }

    @Test
    public void offlineBothPlayersShowTheNoInternetToastInstead() {
        ChannelActivity channel = openChannel();
        ConnectivityManager connectivity = channel.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        channel.findViewById(R.id.channel_fullscreen_btn).performClick();
        channel.findViewById(R.id.channel_launch_stream_btn).performClick();
        assertNull(shadowOf(channel).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
