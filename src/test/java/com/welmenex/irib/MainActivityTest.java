/*
 * Launches MainActivity and clicks each home tile in turn. The three channel tiles must start
 * ChannelsActivity with chType 0, 1 and 2, and the clip tile must start ProviderActivity with
 * providerID 6. The film and learn tiles and the about menu item must put their fragment into the
 * container.
 */
package com.welmenex.irib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.welmenex.irib.channel.ChannelsActivity;
import com.welmenex.irib.market.home.MarketTabsFragment;
import com.welmenex.irib.market.home.TabsFragment;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tilesOpenTheirSections() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each row pairs a tile's view id with the chType extra its click must send.
        int[][] channelTiles = {{R.id.main_featured_tv, 0}, {R.id.main_featured_radio, 1}, {R.id.main_featured_ziarat, 2}};
        for (int[] tile : channelTiles) {
            activity.findViewById(tile[0]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass sees only its
            // own click's intent.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChannelsActivity.class.getName(), next.getComponent().getClassName());
            // The default is -1 rather than 0, so a missing extra fails even for the tile that
            // expects 0.
            assertEquals(tile[1], next.getIntExtra("chType", -1));
        }
        activity.findViewById(R.id.main_featured_clip).performClick();
        Intent clip = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProviderActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals(6, clip.getIntExtra("providerID", 0));

        activity.findViewById(R.id.main_featured_film).performClick();
        // Fragment transactions are queued, so they are run here before findFragmentById can see
        // the new fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof MarketTabsFragment);
        // Goes back from the film section before the learn tile is clicked.
        activity.onBackPressed();
        activity.findViewById(R.id.main_featured_learn).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof TabsFragment);
        activity.onBackPressed();

        shadowOf(activity).clickMenuItem(R.id.action_about);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof AboutFragment);
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment now held by the container view.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
