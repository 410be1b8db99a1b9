/*
 * Robolectric tests for ChannelPlayFragment, the Play tab that shows one button per stream quality
 * or server. playTab waits until the fragment has a view and its smart-quality button is on
 * screen, which means the links have arrived. visible turns the visibility of a list of buttons
 * into a string of 1s and 0s, so a whole button row can be checked at once. The tests cover a TV
 * channel's quality buttons, an mms radio link that needs an outside player, and an answer with no
 * stream data.
 */
package com.welmenex.irib.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.welmenex.irib.Await;
import com.welmenex.irib.InstallActivity;
import com.welmenex.mobiletv.Saramad.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelPlayTest {

    /** The play tab of the channel, once its links have arrived. */
    private static View playTab(ChannelActivity activity) {
        View[] tab = new View[1];
        Await.until(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof ChannelPlayFragment && f.getView() != null)
                    tab[0] = f.getView();
            // isShown also needs every ancestor to be visible, so a button in a hidden container
            // does not end the wait.
            return tab[0] != null && tab[0].findViewById(R.id.quality_smart_btn).isShown();
        });
        return tab[0];
    }

    private static String visible(View tab, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids)
            shown.append(tab.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        return shown.toString();
    }

    @Test
    public void tvPlayTabHasAButtonPerQuality() {
        ChannelActivity activity = ChannelActivityTest.open("0", "1");
        View tab = playTab(activity);
        // Read left to right: smart, very low and low are shown, normal is hidden, high and very
        // high are shown, ultra is hidden.
        assertEquals("1110110", visible(tab, R.id.quality_smart_btn, R.id.quality_verylow_btn, R.id.quality_low_btn,
                R.id.quality_normal_btn, R.id.quality_high_btn, R.id.quality_veryhigh_btn, R.id.quality_ultra1_btn));

        tab.findViewById(R.id.quality_high_btn).performClick();
        // A quality button starts a plain VIEW intent with the stream URL as its data, with no
        // fixed component.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://live.example/live/tv-1-256.m3u8", play.getDataString());
    }

    @Test
    public void mmsServerLinkNeedsAPlayerApp() {
        ChannelActivity activity = ChannelActivityTest.open("1", "11");
        View tab = playTab(activity);
        assertEquals("1111", visible(tab, R.id.quality_smart_btn, R.id.quality_server1_btn, R.id.quality_server2_btn, R.id.quality_server3_btn));

        tab.findViewById(R.id.quality_server3_btn).performClick();
        // No player app is installed yet, so the mms link goes to InstallActivity instead of to a
        // player.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());

        InstallActivity offer = Robolectric.buildActivity(InstallActivity.class, install).setup().get();
        ListView players = (ListView) offer.findViewById(R.id.install_list);
        // Five players are offered. Clicking the first opens its store page by package id.
        assertEquals(5, players.getAdapter().getCount());
        players.performItemClick(players.getChildAt(0), 0, 0);
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", shadowOf(offer).getNextStartedActivity().getDataString());

        PackageInfo player = new PackageInfo();
        player.packageName = "me.abitno.vplayer.t";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        // Once this package is in the shadow package manager, the same button hands the mms URL
        // straight to a VIEW intent.
        shadowOf(activity.getPackageManager()).installPackage(player);
        tab.findViewById(R.id.quality_server3_btn).performClick();
        assertEquals("mms://live.example/live/radio-11-s3.mp3", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAnswerWithoutStreamDataShowsNoQualityButton() throws Exception {
        ChannelActivity activity = ChannelActivityTest.open("0", "1");
        View tab = playTab(activity);
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ChannelPlayFragment)
                ((ChannelPlayFragment) f).onResponse(7, new JSONObject("{\"status\": true}"));
        assertEquals("000000", visible(tab, R.id.quality_verylow_btn, R.id.quality_low_btn, R.id.quality_normal_btn,
                R.id.quality_high_btn, R.id.quality_veryhigh_btn, R.id.quality_ultra1_btn));
        assertEquals(View.GONE, activity.headerLayout.getVisibility());
    }
}
