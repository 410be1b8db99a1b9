/*
 * Drives FullscreenPlayerActivity under Robolectric: starting it from a channel's full-screen
 * button or a product's file list, the loading view, the chrome that hides and comes back on a
 * tap, a product's intro image and start time, the saved playback position, offline launches and a
 * failing stream. Shadow media players are registered for each URL, so tests advance the main
 * looper's clock to prepare and play them. openChannel, productFile, STREAM and dialogMessage are
 * shared with FullscreenPlayerActivity_Test, and loginVip stores a login in the "user" preferences
 * for the test that needs an owned product.
 */
package com.welmenex.irib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.Await;
import com.welmenex.irib.channel.ChannelActivity;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.network.ProfileTask;
import com.welmenex.irib.player.widgets.FullscreenVideoLayout;
import com.welmenex.mobiletv.Saramad.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FullscreenPlayerActivityTest {

    /**
     * Stream URL registered for the channel; the failing-stream tests pass it straight in the
     * streamLink extra.
     */
    public static final String STREAM = "http://live.example/live/tv-1.m3u8";

    /**
     * MediaInfo's first argument is the duration, 600000 ms or ten minutes, and the second is the
     * preparation delay.
     */
    @Before
    public void registerStreams() {
        // Each is prepared 2 s after it is asked for
        for (String url : new String[]{STREAM, "http://live.example/media/1001-2-q5.mp4", "http://live.example/media/1003-0-q2.mp4"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 2000));
    }

    /** Opens a channel screen and waits for its stream links to arrive from the server. */
    public static ChannelActivity openChannel() {
        // Type 0 and id 1 pick the channel whose title the first test expects to read as Channel
        // One.
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class,
                new Intent().putExtra("chType", 0).putExtra("chID", 1)).setup().get();
        Await.until(() -> channel.findViewById(R.id.channel_header_layout).getVisibility() == View.VISIBLE);
        return channel;
    }

    /** Plays a file of a product as its screen does: the play button, then the file in the list. */
    static Intent productFile(int id, int file) {
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("productID", id)
                .putExtra("productName", "name").putExtra("productThumbImage", "http://dl.media-app.example/app/products/" + id + ".png"))
                .setup().get();
        // The pager's adapter is awaited before play is clicked, so the file list exists when the
        // dialog opens.
        Await.until(() -> ((ViewPager) product.findViewById(R.id.pager)).getAdapter() != null);
        product.findViewById(R.id.product_play_btn).performClick();
        // Positions in the file dialog count from zero, so 2 picks the third file; the click
        // starts the player, and its intent is returned for the caller to build the activity with.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(file);
        return shadowOf(product).getNextStartedActivity();
    }

    /** Logs in as the login page does, as the account that owns every product of the provider. */
    private static void loginVip() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject[] got = new JSONObject[1];
        Map<String, String> p = new HashMap<>();
        p.put("username", "vip@example.com");
        p.put("password", "secret");
        // A refused login throws from handleFailure, so the test fails at once instead of waiting
        // on got.
        new ProfileTask(c, p, 1, new ProfileTask.ProfileTaskListener() {
            public void onSuccess(int index, JSONObject jObj) { got[0] = jObj; }
            public boolean handleFailure(int index) { throw new AssertionError("login"); }
            public void onLoginRequired() { }
        }).requestAction("test");
        Await.until(() -> got[0] != null);
        // The id comes from the nested user object and the token from the top level of the answer;
        // commit writes both before any product screen is opened.
        c.getSharedPreferences("user", 0).edit().putString("id", got[0].getJSONObject("user").getString("id"))
                .putString("token", got[0].getString("token")).commit();
    }

    private static void tap(View view) {
        // A single ACTION_DOWN at (10, 10), with no ACTION_UP, is what the tests below use as a
        // tap on the video layout.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void channelFullscreenButtonPlaysTheStreamAndATapBringsBackTheControls() {
        ChannelActivity channel = openChannel();
        // The click only records the start intent on the channel's shadow; the player is then
        // built from that intent by hand.
        channel.findViewById(R.id.channel_fullscreen_btn).performClick();
        FullscreenPlayerActivity player = Robolectric.buildActivity(FullscreenPlayerActivity.class,
                shadowOf(channel).getNextStartedActivity()).setup().get();
        FullscreenVideoLayout video = player.findViewById(R.id.videoview);
        assertEquals("Channel One", ((TextView) player.findViewById(R.id.fullscreen_title)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());
        assertFalse(video.isPlaying());

        // Advancing the clock by 2 s lets the shadow player finish preparing, after which playback
        // starts and the loading view hides.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());
        // The chrome hid itself 100 ms after the start
        assertFalse(player.getSupportActionBar().isShowing());
        assertEquals(View.GONE, player.findViewById(R.id.fullscreen_video_controls).getVisibility());

        // The first tap shows the action bar and controls again, and a second tap hides the action
        // bar once more.
        tap(video);
        assertTrue(player.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, player.findViewById(R.id.fullscreen_video_controls).getVisibility());
        tap(video);
        assertFalse(player.getSupportActionBar().isShowing());
    }

    @Test
    public void productFileShowsTheIntroThatOpensItsLinkThenPlaysFromItsStartTime() throws Exception {
        // The stored login is in place before the product screen loads its files.
        loginVip();
        // The third file of The Long Road starts at 1:30
        FullscreenPlayerActivity player = Robolectric.buildActivity(FullscreenPlayerActivity.class, productFile(1001, 2)).setup().get();
        View intro = player.findViewById(R.id.fullscreen_intro_image);
        // Await polls until the intro image is shown; clicking it starts an ACTION_VIEW intent for
        // the intro's link.
        Await.until(() -> intro.getVisibility() == View.VISIBLE);
        intro.performClick();
        Intent link = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://media-app.example/products/?sort=newest"), link.getData());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        FullscreenVideoLayout video = player.findViewById(R.id.videoview);
        // 90000 ms is the 1:30 start time, and the bound of 92000 allows for up to two seconds of
        // playback after the start.
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, intro.getVisibility());
        // Started at the start time, and played on as the clock moved
        assertTrue(video.getCurrentPosition() >= 90000 && video.getCurrentPosition() < 92000);
        // The file list closed, and with nothing saved for the product no resume prompt opened
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void positionSavedOnLeavingIsOfferedOnTheNextOpeningAndYesSeeksThere() {
        Intent file = productFile(1003, 0);
        ActivityController<FullscreenPlayerActivity> first = Robolectric.buildActivity(FullscreenPlayerActivity.class, file).setup();
        // Seven seconds cover the 2 s preparation and about 5 s of playback, which is why the
        // saved position must be at least 5000 ms.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        int position = ((FullscreenVideoLayout) first.get().findViewById(R.id.videoview)).getCurrentPosition();
        assertTrue(position >= 5000);
        // Taking the activity through pause, stop and destroy stores the current position as an
        // int preference keyed by the product id, "1003".
        first.pause().stop().destroy();
        assertEquals(position, AppUtils.getIntPreference(first.get(), "1003"));

        // The second opening of the same file finds the saved position, shows a resume prompt
        // after preparation and begins playing near zero.
        FullscreenPlayerActivity player = Robolectric.buildActivity(FullscreenPlayerActivity.class, file).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        FullscreenVideoLayout video = player.findViewById(R.id.videoview);
        assertTrue(video.getCurrentPosition() < 1000);
        // "Yes" is the dialog's negative button, "No" its neutral one
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog delivers its button click through the main looper, so idling it lets the seek
        // run before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The seek lands within one second of the saved position.
        assertTrue(Math.abs(video.getCurrentPosition() - position) < 1000);
    }

    @Test
    public void offlineBothPlayersShowTheNoInternetToastInstead() {
        ChannelActivity channel = openChannel();
        // With a null active network the app sees no connection when either button is pressed.
        shadowOf(channel.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        channel.findViewById(R.id.channel_fullscreen_btn).performClick();
        channel.findViewById(R.id.channel_launch_stream_btn).performClick();
        // Neither button starts an activity; each shows the no-internet toast instead, so two
        // toasts are counted.
        assertNull(shadowOf(channel).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(channel.getString(R.string.toast_no_internet),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }

    static String dialogMessage() {
        // Reads the message view of the latest dialog; both player test classes use it to check
        // the error text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aStreamThatFailsShowsAMessageInsteadOfTheLoadingView() throws Exception {
        FullscreenPlayerActivity player = Robolectric.buildActivity(FullscreenPlayerActivity.class,
                new Intent().putExtra("streamLink", STREAM)).setup().get();
        // The layout keeps its MediaPlayer in a private field named player, reached through
        // reflection so its shadow can fire an error.
        Field mediaPlayer = FullscreenVideoLayout.class.getDeclaredField("player");
        mediaPlayer.setAccessible(true);
        // MEDIA_ERROR_UNKNOWN with extra 0 makes the player hide the loading view and show the
        // general unknown-error message in a dialog.
        shadowOf((MediaPlayer) mediaPlayer.get(player.findViewById(R.id.videoview))).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.GONE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());
        assertEquals(player.getString(R.string.stream_general_error_unknown), dialogMessage());
    }
}
