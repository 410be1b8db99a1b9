/*
 * Robolectric tests for ChannelProgramsFragment, the Programs tab that fetches a channel's daily
 * schedule, stores it in ProgramDatabase and lists it. open reaches the tab through
 * ChannelActivityTest.open, switches to page 0 and waits until the list has a row or the
 * description text is shown. stored reads today's rows for one channel straight from SQLite, so
 * tests can compare what was saved with what is shown. The tests cover scraping and sharing,
 * picking columns by flags, the per-day cache kept in default shared preferences, and the error
 * texts.
 */
package com.welmenex.irib.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.Await;
import com.welmenex.irib.database.ProgramDatabase;
import com.welmenex.mobiletv.Saramad.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelProgramsTest {

    /**
     * Indexed by AppUtils.getDayOfWeekIndex, with Sunday at 0.
     */
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so today is taken once per test and all queries in
     * that test use the same day.
     */
    private final int today = AppUtils.getDayOfYear();

    private static ChannelProgramsFragment programs(ChannelActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ChannelProgramsFragment)
                return (ChannelProgramsFragment) f;
        throw new AssertionError("no programs tab");
    }

    /** Opens the channel's programmes tab and waits until it lists rows or shows a text. */
    private static ChannelProgramsFragment open(String type, String id) {
        ChannelActivity activity = ChannelActivityTest.open(type, id);
        ChannelActivityTest.pager(activity).setCurrentItem(0);
        ChannelProgramsFragment fragment = programs(activity);
        // Either outcome ends the wait: rows for a schedule, or the shown text for the error
        // cases.
        Await.until(() -> list(fragment).getChildCount() > 0 || desc(fragment).isShown());
        return fragment;
    }

    private static RecyclerView list(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.base_list);
    }

    private static TextView desc(Fragment fragment) {
        return (TextView) fragment.getView().findViewById(R.id.channel_programs_desc_text);
    }

    private static String row(Fragment fragment, int position, int id) {
        return ((TextView) list(fragment).getChildAt(position).findViewById(id)).getText().toString();
    }

    /** The stored rows of a channel for today: name, start, length, description. */
    private List<String[]> stored(int type, int channel) {
        SQLiteDatabase db = ProgramDatabase.getInstance(context, type).getReadableDatabase();
        List<String[]> rows = new ArrayList<>();
        // Type 1 reads the radio table and every other type reads the TV table. Ordering by _id
        // keeps insertion order, which the row-by-row checks rely on.
        try (Cursor c = db.query(type == 1 ? "rd_programs" : "tv_programs", new String[]{"program_name", "start_time", "length", "description"},
                "channel_id=? AND day=?", new String[]{String.valueOf(channel), String.valueOf(today)}, null, null, "_id")) {
            while (c.moveToNext())
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
        }
        return rows;
    }

    @Test
    public void programsTabScrapesStoresListsAndSharesTheSchedule() {
        ChannelProgramsFragment fragment = open("0", "2");
        assertEquals(6, list(fragment).getAdapter().getItemCount());
        List<String[]> rows = stored(0, 2);
        assertEquals(6, rows.size());
        assertEquals(rows.get(0)[0], row(fragment, 0, R.id.program_info_name));
        // Start times are stored with localized digits, so they are compared with the localized
        // form of "06:00".
        assertEquals(AppUtils.localizeDigits(context, "06:00"), rows.get(0)[1]);
        // The key LastUpdatePrograms_<type>_<id> holds the day of year of the last fetch. The
        // default -1 fails the check if it was never written.
        assertEquals(today, PreferenceManager.getDefaultSharedPreferences(context).getInt("LastUpdatePrograms_0_2", -1));

        list(fragment).getChildAt(0).performClick();
        Intent share = shadowOf(fragment.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is "<name> on Channel Two at <start>", then a newline and the channel
        // link.
        assertEquals(rows.get(0)[0] + " on Channel Two at " + rows.get(0)[1] + "\nhttp://share.example/channel/?type=0&id=2",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void flagsDigitsPickTheColumnsAndDayPicksTheTable() {
        int weekday = AppUtils.getDayOfWeekIndex();
        // radio 11: flags 9012 skip the length cell; the url suffix and the cookie give today's table
        ChannelProgramsFragment radio = open("1", "11");
        List<String[]> rows = stored(1, 11);
        assertEquals(6, rows.size());
        for (String[] r : rows) {
            // The flags skip the length cell, so every radio row stores NULL there.
            assertNull(r[2]);
            assertEquals(r[0] + " on Radio Talk, " + DAYS[weekday], r[3]);
        }
        // A row with no length shows "-- min" in the list.
        assertEquals("-- min", row(radio, 0, R.id.program_info_length));

        // tv 1: flags 9312 keep the length; DAY in the select string names today's table, which
        // the page numbers from Saturday
        open("0", "1");
        rows = stored(0, 1);
        assertEquals(AppUtils.localizeDigits(context, "30"), rows.get(0)[2]);
        assertEquals(rows.get(0)[0] + " on Channel One, " + DAYS[weekday], rows.get(0)[3]);
    }

    @Test
    public void todaysRowsComeFromTheCacheUntilARefreshForcesAFetch() {
        // Marking channel 2 as fetched today, then leaving only one hand-made row, means the list
        // can show that single row only if no fetch ran.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("LastUpdatePrograms_0_2", today).commit();
        ProgramDatabase db = ProgramDatabase.getInstance(context, 0);
        SQLiteDatabase w = db.getWritableDatabase();
        w.delete("tv_programs", "channel_id=?", new String[]{"2"});
        ContentValues v = new ContentValues();
        v.put("channel_id", 2);
        v.put("day", today);
        v.put("program_name", "Kept from this morning");
        w.insert("tv_programs", null, v);

        ChannelProgramsFragment fragment = open("0", "2");
        assertEquals(1, list(fragment).getAdapter().getItemCount());
        assertEquals("Kept from this morning", row(fragment, 0, R.id.program_info_name));

        fragment.reload();
        // reload fetches even though today is marked. Six rows stored afterwards, not seven, shows
        // the cached row was replaced and not kept beside the new ones.
        Await.until(() -> list(fragment).getAdapter().getItemCount() == 6);
        assertEquals(6, stored(0, 2).size());
    }

    @Test
    public void errorTextsForNoConnectionNoScheduleAndNothingFound() {
        ChannelProgramsFragment none = open("0", "3");
        // Channel 3 has no schedule source, so the tab shows the not-available text instead of a
        // list.
        assertEquals(context.getString(R.string.program_update_not_available), desc(none).getText().toString());

        // the radio page lists nothing without the channel's cookie
        ChannelProgramsFragment radio = open("1", "11");
        // The task is built by hand with channel 11, flags 9012 and today, and it is stored in the
        // fragment's loadTask field. It runs with the URL, the row selector and an empty last
        // argument.
        radio.loadTask = radio.new ProgramsLoadTask(11, 9012, today);
        radio.loadTask.execute(new String[]{"http://programs.example/schedule/radio/11", "table.programs tr", ""});
        Await.until(() -> desc(radio).isShown());
        assertEquals(context.getString(R.string.program_update_no_element), desc(radio).getText().toString());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the fragment shows the no-connection text, and the text's
        // container is made visible as well.
        shadowOf(cm).setActiveNetworkInfo(null);
        ChannelProgramsFragment offline = open("0", "1");
        assertEquals(context.getString(R.string.program_update_no_connection), desc(offline).getText().toString());
        assertEquals(View.VISIBLE, ((View) desc(offline).getParent()).getVisibility());
    }
}
