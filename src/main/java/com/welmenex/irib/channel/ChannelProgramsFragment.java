/*
 * Shows a channel's program schedule, scraped from a web page and stored in a local database by
 * channel and day. onResume calls loadPrograms, which reads the day of the last update from shared
 * preferences and either shows the stored rows or starts ProgramsLoadTask. The task fetches the
 * page with Jsoup, turns the selected elements into rows using the digit flags, and replaces the
 * channel's rows inside one transaction. onProgramsLoaded then records the day and shows the rows,
 * or shows an error message in descView, which acts as a retry button while the fragment is
 * resumed.
 */
package com.welmenex.irib.channel;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.database.ProgramDatabase;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.CursorRecyclerAdapter;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public final class ChannelProgramsFragment extends BaseFragment implements ProgramListAdapter.OnProgramClickListener {
  /**
   * String resources for each failure message that onProgramsLoaded shows in descView.
   */
  int noConnectionRes = R.string.program_update_no_connection;
  int notAvailableRes = R.string.program_update_not_available;
  int cantConnectRes = R.string.program_update_cant_connect;
  int cantFetchRes = R.string.program_update_cant_fetch;
  int noElementRes = R.string.program_update_no_element;
  int databaseErrorRes = R.string.program_update_database_error;
  private int chType;
  private int channelId;
  private String programsUrl = "";
  private String programsSelectStr = "";
  /**
   * The digits of this value map page cells to database columns; a value below 1 marks the
   * schedule as not available.
   */
  private long programsFlags = 0;
  private String programsCookies = "";
  private String channelName = "";

  private RecyclerView programsList;
  private View descView;
  ProgramsLoadTask loadTask;
  private CursorRecyclerAdapter programsAdapter;

  private ProgramDatabase dbHelper;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View v = inflater.inflate(R.layout.fragment_channel_programs, container, false);
    descView = v.findViewById(R.id.channel_programs_desc);
    programsList = (RecyclerView) v.findViewById(R.id.base_list);
    programsList.setHasFixedSize(true);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(),
                                                 LinearLayoutManager.VERTICAL, false);
    programsList.setLayoutManager(mLayoutManager);
    initViews(v);
    return v;
  }

  @Override
  public void onProgramClick(int position) {
    // Moves the adapter's cursor to the clicked row to read the name and start time for the share
    // text.
    Cursor c = programsAdapter.cursor;
    c.moveToPosition(position);
    String programName = c.getString(c.getColumnIndex("program_name"));
    String startTime = c.getString(c.getColumnIndex("start_time"));
    String text = String.format(getString(R.string.channel_programs_share_text),
                                    programName, channelName, startTime) + "\n" +
                  String.format("http://share.example/channel/?type=%s&id=%s",
                                    String.valueOf(chType), String.valueOf(channelId));
    AppUtils.shareText(getActivity(), text);

    // The logged id is the logo path prefix for the channel type, followed by the channel id.
    AppUtils.logContentView("CHANNEL_PROGRAMS", programName,
                                    AppUtils.logoPathPrefixes[chType] + String.valueOf(channelId));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      chType = args.getInt("chType", 0);
      channelId = args.getInt("chID", 1);
      programsUrl = args.getString("programsUrl");
      programsSelectStr = args.getString("programsSelectStr");
      programsFlags = args.getLong("programsFlags");
      programsCookies = args.getString("programsCookies");
      channelName = args.getString("channelName");
    }
  }

  private void loadPrograms(boolean force) {
    int day = AppUtils.getDayOfYear();
    // Without a URL, a selector or usable flags there is nothing to fetch, so the not-available
    // message is shown.
    if (programsUrl == null || programsSelectStr == null || programsFlags < 1) {
      onProgramsLoaded(false, notAvailableRes, day);
      return;
    }
    descView.setVisibility(View.GONE);
    // The last update is stored per type and channel as a day of the year; -1 means it was never
    // updated.
    int lastUpdate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
            "LastUpdatePrograms_" + chType + "_" + channelId, -1);
    // A fetch runs when forced or when the stored day differs from today, for example stored 120
    // and today 121; otherwise today's rows are read from the database.
    if (force || day != lastUpdate) {
      if (!AppUtils.isNetworkConnected(getActivity())) {
        onProgramsLoaded(false, noConnectionRes, day);
        return;
      }
      try {
        dbHelper = ProgramDatabase.getInstance(getActivity(), chType);
        loadTask = new ProgramsLoadTask(channelId, programsFlags, day);
        // These reach fetchPrograms as args[0] the URL, args[1] the selector and args[2] the
        // cookies.
        loadTask.execute(new String[]{programsUrl, programsSelectStr, programsCookies});
        showProgress();
      } catch (Exception e) { /* do nothing */ }
    } else {
      hideProgress();
      showCachedPrograms(day);
    }
  }

  /**
   * Fetch-and-store job. The day, flags and channelId are copied in when it is created, and
   * errorRes is set in the background for onPostExecute to report.
   */
  final class ProgramsLoadTask extends AsyncTask {
    int day = 0;
    long flags;
    int channelId;
    int errorRes;

    public ProgramsLoadTask(int channelId, long flags, int day) {
      this.flags = flags;
      this.channelId = channelId;
      this.day = day;
    }

    private Boolean fetchPrograms (String... args) {
      Elements doc;
      try {
        String url = args[0];
        // A '>' in the URL marks a per-weekday suffix: AppUtils.splitPart takes one '|'-separated
        // piece of the text after '>', using the day-of-week index, and appends it to the text
        // before '>'.
        String hUrl = AppUtils.beforeChar(url, '>');
        if (hUrl.length() != url.length()) {
          String suffix = AppUtils.splitPart(AppUtils.substringAfter(url, '>'),
                                                  AppUtils.getDayOfWeekIndex(), "\\|");
          url = hUrl + suffix;
        }
        String selectStr = args[1];

        if (selectStr.length() > 0) {
          // The text before '&' selects the rows; the text after it, used further down, selects
          // the cells within each row.
          selectStr = AppUtils.beforeChar(selectStr, '&');
          if (args[1].indexOf("DAY") >= 0) {
            int nextDayIndex = AppUtils.getNextDayIndex();
            // DAY++ is replaced before DAY+ and DAY, so the shorter token never takes part of a
            // longer one. With nextDayIndex 3, DAY++ becomes 5, DAY+ becomes 4 and DAY becomes 3.
            selectStr = selectStr.replace("DAY++", String.valueOf(nextDayIndex + 2))
                    .replace("DAY+", String.valueOf(nextDayIndex + 1))
                    .replace("DAY", String.valueOf(nextDayIndex));
          }
        }

        Connection con = Jsoup.connect(url)
            .userAgent("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/43.0.2357.132 Safari/537.36");
        String cookies = args[2];
        // Cookies arrive as name|value; a string of two characters or fewer sends no cookie.
        if (cookies != null && cookies.length() > 2) {
          con = con.cookie(AppUtils.beforeChar(cookies, '|'), AppUtils.substringAfter(cookies, '|'));
        }
        doc = con.get().select(selectStr);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        errorRes = cantConnectRes;
        return false;
      } catch (Exception e) {
        e.printStackTrace();
        errorRes = cantFetchRes;
        return false;
      }

      Boolean isSuccess = false;
      StringBuilder stDebug = new StringBuilder();
      stDebug.append("founded elements: ").append(doc.size());
      // When no rows match, the database is left untouched and the no-element message is reported.
      if (doc.size() <= 0) {
        errorRes = noElementRes;
      } else {
        dbHelper.database = dbHelper.getWritableDatabase();
        // Deleting the old rows and inserting the new ones share one transaction, so they are
        // committed together or rolled back together.
        dbHelper.database.beginTransaction();
        // Remove old programs content in the database of channel
        dbHelper.database.delete(dbHelper.tableName, "channel_id=?",
                                 new String[]{String.valueOf(channelId)});

        try {
          String selectStr = args[1];
          selectStr = AppUtils.afterAmpersand(selectStr);

          for (int i = 0; i < doc.size(); i++) {
            Elements layer2;
            // With no text after '&', each row's children are used as its cells.
            if (selectStr == null) {
              layer2 = doc.get(i).children();
            } else {
              layer2 = doc.get(i).select(selectStr);
            }
            ContentValues values = new ContentValues();
            values.put("channel_id", channelId);
            values.put("day", day);
            long t_flags = flags;
            // Each decimal digit of the flags, lowest first, is a 1-based column index; 0 skips the text
            for (int j = 0; j < layer2.size() && t_flags >= 1; j++) {
              String text = layer2.get(j).text();
              // Empty cells use up no digit. With flags 312, the first three non-empty cells go to
              // COLUMNS[1], COLUMNS[0] and COLUMNS[2], and the loop then stops because the flags
              // reach 0.
              if (text.length() > 0) {
                int index = (int) (t_flags % 10) - 1;
                t_flags = t_flags / 10;
                if (index >= 0) {
                  values.put(ProgramDatabase.COLUMNS[index],
                              AppUtils.localizeDigits(getActivity(), text));
                }
              }
            }
            dbHelper.database.insert(dbHelper.tableName, null, values);
            // Cancellation throws, so the catch below leaves the transaction uncommitted.
            if (isCancelled()) throw new Exception();
          }
          isSuccess = true;
        } catch (Exception e) {
          e.printStackTrace();
          errorRes = databaseErrorRes;
        }

        if (isSuccess) {
          dbHelper.database.setTransactionSuccessful();
        }
        // Ending the transaction without the success mark rolls it back, which keeps the
        // previously stored programs.
        dbHelper.database.endTransaction();
      }

      return isSuccess;
    }

    @Override
    protected Object doInBackground (Object[] args) {
      return fetchPrograms((String[]) args);
    }

    @Override
    protected void onPostExecute (Object res) {
      super.onPostExecute((Boolean) res);
      // Runs only for a task that was not cancelled; a cancelled one leaves the helper's database
      // open, and the next load takes that same database.
      dbHelper.closeDatabase();
      if (!isCancelled()) {
        onProgramsLoaded((Boolean) res, errorRes, day);
      }
    }
  }

  public void onProgramsLoaded(Boolean success, int errorRes, int day) {
    // The task can finish after the fragment is detached; in that case nothing is touched.
    if (!isAdded()) {
      return;
    }
    hideProgress();
    if (success) {
      // Saving today's day makes later non-forced loads on the same day read the database instead
      // of fetching.
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
          .putInt("LastUpdatePrograms_" + chType + "_" + channelId,
                  day)
          .apply();
      descView.setVisibility(View.GONE);
      showCachedPrograms(day);
    } else {
      TextView descText = (TextView) descView.findViewById(R.id.channel_programs_desc_text);
      // An errorRes of 0 leaves descView as it was.
      if (errorRes > 0) {
        descText.setText(getResources().getText(errorRes));
        descView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void showCachedPrograms(int day) {
    dbHelper = ProgramDatabase.getInstance(getActivity(), chType);
    dbHelper.database = dbHelper.getReadableDatabase();
    // Only the rows for this channel on the given day are selected.
    Cursor cursor = dbHelper.database.query(dbHelper.tableName,
        new String[]{"_id", "program_name", "start_time", "length", "description"},
        "channel_id=? AND day=?", new String[]{String.valueOf(channelId), String.valueOf(day)},
        null, null, null, null);
    if (cursor != null) {
      cursor.moveToFirst();
    }
    dbHelper.closeDatabase();

    programsAdapter = new ProgramListAdapter(getActivity(), cursor, this);
    programsList.setAdapter(programsAdapter);
  }

  @Override
  public void onResume() {
    super.onResume();
    // While the fragment is resumed, tapping the message retries a normal, non-forced load.
    descView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadPrograms(false);
      }
    });
    loadPrograms(false);
  }

  @Override
  public void onStop() {
    // A running task is cancelled, so its onPostExecute does not call onProgramsLoaded; the retry
    // listener is removed as well.
    if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
      loadTask.cancel(true);
    }
    descView.setOnClickListener(null);
    super.onStop();
  }

  @Override
  protected void reload() {
    // A forced load fetches even when today's rows are already stored.
    loadPrograms(true);
  }
}
