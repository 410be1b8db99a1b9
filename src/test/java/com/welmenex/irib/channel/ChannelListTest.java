/*
 * Robolectric tests for ChannelsActivity, which lists channel cards in a RecyclerView inside a
 * tabs fragment. firstList searches the child fragments of the first top-level fragment for the
 * ChannelListFragment with chCat 1. It waits until that list has laid out at least one card. The
 * tests cover opening a channel from a card, returning a pick when the screen serves a widget, and
 * recreating the screen.
 */
package com.welmenex.irib.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.irib.MainActivity;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    /** The list page of the first category, once its cards are laid out. */
    private static RecyclerView firstList(ChannelsActivity activity) {
        // A one-element array lets the lambda hand back the view it finds, because a lambda cannot
        // assign a captured local.
        RecyclerView[] list = new RecyclerView[1];
        Await.until(() -> {
            // This relies on the tabs container being the first fragment in the activity's
            // manager.
            for (Fragment f : activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments())
                if (f instanceof ChannelListFragment && ((ChannelListFragment) f).chCat == 1 && f.getView() != null)
                    list[0] = (RecyclerView) f.getView().findViewById(R.id.base_list);
            // Laid-out children are required, not just an adapter, because name reads the card
            // views by child position.
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    private static String name(RecyclerView list, int position) {
        // Child position matches adapter position only while the list is unscrolled, which holds
        // right after firstList returns.
        return ((TextView) list.getChildAt(position).findViewById(R.id.channel_name)).getText().toString();
    }

    @Test
    public void tvTileListsChannelCardsThatOpenTheChannel() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The activity is built from the intent that the main screen's TV tile really starts, so
        // it gets the same extras as in the app.
        main.findViewById(R.id.main_featured_tv).performClick();
        ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        RecyclerView list = firstList(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Channel One", name(list, 0));
        assertEquals("Channel Two", name(list, 1));
        ImageView logo = (ImageView) list.getChildAt(0).findViewById(R.id.channel_logo);
        Await.until(() -> logo.getDrawable() != null);

        list.getChildAt(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), open.getComponent().getClassName());
        // The second card is channel 2 of type 0. The defaults 0 and -1 differ from the expected
        // values, so a missing extra fails.
        assertEquals(2, open.getIntExtra("chID", 0));
        assertEquals(0, open.getIntExtra("chType", -1));
    }

    @Test
    public void calledFromWidgetReturnsIdAndIcon() {
        // With calledFromWidget set, clicking a card finishes the screen with a result instead of
        // opening the channel.
        Intent pick = new Intent().putExtra("chType", 1).putExtra("calledFromWidget", true);
        ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class, pick).setup().get();

        RecyclerView list = firstList(activity);
        assertEquals("Radio Talk", name(list, 0));
        list.getChildAt(0).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(11, result.getIntExtra("chID", 0));
        // The icon URL is made from the type's folder and the channel id, here radio channel 11.
        assertEquals("http://dl.media-portal.example/app/logos/rd/11.png", result.getStringExtra("chIcon"));
    }

    @Test
    public void aRecreatedScreenKeepsOneTabsFragment() {
        ChannelsActivity again = Robolectric.buildActivity(ChannelsActivity.class, new Intent().putExtra("chType", 0))
                .setup().recreate().get();
        int tabs = 0;
        for (Fragment f : again.getSupportFragmentManager().getFragments())
            if (f instanceof ChannelTabsFragment)
                tabs++;
        assertEquals(1, tabs);
    }
}
