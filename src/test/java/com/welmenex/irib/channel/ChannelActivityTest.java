/*
 * Robolectric tests that start ChannelActivity from a deep-link URL and check its header, its
 * tabs, live-stream playback, the menu actions and the connection-error path. open builds the
 * activity from a VIEW intent whose query carries the type and id. It then waits until the loading
 * has finished one way or the other. pager and error are package-visible so the other channel
 * tests can reach the same views. tabs joins the adapter's page titles with single spaces, so a
 * whole tab layout can be checked with one string.
 */
package com.welmenex.irib.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.welmenex.irib.Await;
import com.welmenex.irib.floating.FloatingPlayerActivity;
import com.welmenex.irib.player.FullscreenPlayerActivity;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {

    static ChannelActivity open(String type, String id) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://channels.example/channel/?type=" + type + "&id=" + id));
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, link).setup().get();
        // Either an adapter on the pager or an attached error fragment ends the wait. An unknown
        // channel therefore returns instead of timing out, and each caller checks which outcome it
        // got.
        Await.until(() -> pager(activity).getAdapter() != null || error(activity) != null);
        return activity;
    }

    static ViewPager pager(ChannelActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    static Fragment error(ChannelActivity activity) {
        // The lookup only finds the error screen if the activity adds its fragment under this
        // exact tag.
        return activity.getSupportFragmentManager().findFragmentByTag("connErrorFragment");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String tabs(ChannelActivity activity) {
        StringBuilder titles = new StringBuilder();
        // The adapter is read on every pass, so this helper only works after open returned with an
        // adapter, not with the error fragment.
        for (int i = 0; i < pager(activity).getAdapter().getCount(); i++)
            titles.append(pager(activity).getAdapter().getPageTitle(i)).append(' ');
        // The builder leaves a trailing space after the last title, which trim removes, giving for
        // example "Programs Play About".
        return titles.toString().trim();
    }

    @Test
    public void deepLinkShowsHeaderTabsAndPlaysTheStream() {
        ChannelActivity activity = open("0", "1");
        assertEquals("Channel One", text(activity.getWindow().getDecorView(), R.id.channel_name));
        assertEquals("News, films and family shows.", text(activity.getWindow().getDecorView(), R.id.channel_intro));
        assertEquals("Programs Play About", tabs(activity));
        // Index 1 is Play in the three-tab layout, so a TV channel opens on Play rather than on
        // Programs.
        assertEquals(1, pager(activity).getCurrentItem());

        String stream = "http://live.example/live/tv-1.m3u8";
        assertEquals(View.VISIBLE, activity.headerLayout.getVisibility());
        activity.findViewById(R.id.channel_stream_play_btn).performClick();
        VideoView video = (VideoView) activity.findViewById(R.id.channel_stream_view);
        assertEquals(stream, shadowOf(video).getVideoPath());
        // The shadow VideoView never prepares on its own. Calling the stored listener with null
        // stands for the media being ready, after which playback starts and the play button is
        // hidden.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.channel_stream_play_btn).getVisibility());

        activity.findViewById(R.id.channel_fullscreen_btn).performClick();
        // getNextStartedActivity takes intents from a queue in start order, so the fullscreen
        // intent is read before the floating one.
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenPlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(stream, full.getStringExtra("streamLink"));

        activity.findViewById(R.id.channel_launch_stream_btn).performClick();
        Intent floating = shadowOf(activity).getNextStartedActivity();
        assertEquals(FloatingPlayerActivity.class.getName(), floating.getComponent().getClassName());
        assertEquals(stream, floating.getStringExtra("streamLink"));
        // The expected window id is 1, the same as the channel id in the link. The default 0 makes
        // a missing extra fail the check.
        assertEquals(1, floating.getIntExtra("floatingWindowId", 0));
    }

    @Test
    public void shareAndShortcutFromTheMenu() {
        ChannelActivity activity = open("1", "11");
        shadowOf(activity).clickMenuItem(R.id.action_share_channel);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser, and the actual share intent travels inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Watch Radio Talk live:") && text.endsWith("http://channels.example/channel/?type=1&id=11"));

        ImageView logo = (ImageView) activity.findViewById(R.id.channel_logo);
        // The shortcut broadcast carries the logo as a bitmap, so the test waits for the logo
        // image before clicking the menu item.
        Await.until(() -> logo.getDrawable() != null);
        shadowOf(activity).clickMenuItem(R.id.action_shortcut_channel);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Other broadcasts may have been sent earlier, so only the most recent one is checked.
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Radio Talk", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull((Bitmap) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ChannelActivity.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void webcamSkipsProgramsAndShowsItsInfo() {
        ChannelActivity activity = open("2", "21");
        assertEquals("Play About", tabs(activity));
        // Type 2 has no Programs tab, so Play moves to index 0 and About to index 1.
        assertEquals(0, pager(activity).getCurrentItem());
        pager(activity).setCurrentItem(1);
        // The About page's views only exist once the pager has created that page.
        Await.until(() -> activity.findViewById(R.id.channel_info_about) != null);
        assertEquals("A live view of the shrine courtyard.", text(activity.getWindow().getDecorView(), R.id.channel_info_about));
        View freq = activity.findViewById(R.id.channel_info_freq);
        // The whole frequency row, not just its field, is hidden for this channel type.
        assertEquals(View.GONE, ((View) freq.getParent()).getVisibility());
    }

    @Test
    public void unknownChannelShowsConnectionErrorWithRetry() {
        ChannelActivity activity = open("0", "999");
        Fragment first = error(activity);
        assertNotNull(first);
        first.getView().findViewById(R.id.connection_error_retry_btn).performClick();
        // Retry must attach a different fragment instance. Waiting only for a non-null result
        // would pass at once on the old one.
        Await.until(() -> error(activity) != null && error(activity) != first);
        assertNotSame(first, error(activity));
    }

    @Test
    public void anAnswerWithoutStreamDataShowsTheConnectionError() throws Exception {
        ChannelActivity activity = open("0", "1");
        // The answer is given straight to onResponse with request code 7 and an empty streamdata
        // array. Idling the main looper runs any posted UI work before the check.
        activity.onResponse(7, new JSONObject("{\"status\": true, \"streamdata\": []}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(error(activity));
    }
}
