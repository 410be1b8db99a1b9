/*
 * Shows one channel: its type and id come from intent extras or a deep-link URI, and ApiTask
 * fetches its details. onResponse parses the first "streamdata" entry into channelData, fills the
 * header and builds the tabs. channelData must be set before the menu items work and before
 * ChannelPagerAdapter is built, since both read it. streamUrl starts as the channel's m3u8 link,
 * and ChannelPlayFragment can replace it through ChannelDataCallbacks. It feeds the floating,
 * fullscreen and inline VideoView players in onClick. onStop stops playback and cancels requests
 * tagged with the activity name.
 */
package com.welmenex.irib.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.MainConstants;
import com.welmenex.irib.channel.model.ChannelDetails;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.ConnectionErrorHelper;
import com.welmenex.irib.network.NetworkTask;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.player.util.BaseContextWrapper;
import com.welmenex.irib.ui.TabbedActivity;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelActivity extends TabbedActivity implements View.OnClickListener, RetryListener, ChannelDataCallbacks, ApiTask.ApiTaskListener {

    /**
     * Indexes MainConstants.sectionKeys and AppUtils.logoPathPrefixes; the value 2 hides the first
     * tab, and values of 2 or more pick the general stream error text.
     */
    int channelType;
    private int channelId;

    int headerColor;
    View headerLayout;
    VideoView videoView;
    View progressOverlay;

    /**
     * Null until onResponse parses a stream entry, and reset to null when parsing fails;
     * onCreateOptionsMenu inflates the share and shortcut items only when it is set.
     */
    private ChannelDetails channelData;
    /**
     * Fewer than 5 characters counts as no stream, and then the header with the stream buttons is
     * hidden.
     */
    String streamUrl;

    /**
     * Request id 7 with this activity as listener and progressOverlay as the loading view, tagged
     * with activityName so the cancelAll in onStop reaches it; onCreate and onRetry call this.
     */
    private void loadChannelInfo() {
        Map<String, String> values = new HashMap<>();
        values.put("table", MainConstants.sectionKeys[channelType]);
        values.put("id", String.valueOf(channelId));
        ApiTask apiTask = new ApiTask(this, values, 7, this, progressOverlay);
        apiTask.request(BetterActivity.activityName, true, 1440);
    }

    /**
     * Added to every pager position, so type 2 channels skip title and fragment index 0
     * (programs): their position 0 maps to case 1, the play tab.
     */
    private int getTabOffset(){
        return channelType == 2 ? 1 : 0;
    }

    @Override
    public void onResponse(int id, JSONObject jResult) {
        // Without a stream data object there is no channel to show: the error offers a retry.
        try {
            // getJSONArray throws when the key is missing and getJSONObject(0) throws when the
            // array is empty, so both cases go to the catch.
            JSONArray jStreamData = jResult.getJSONArray("streamdata");
            channelData = new ChannelDetails();
            channelData.parse(jStreamData.getJSONObject(0), channelType);
        } catch (JSONException e) {
            e.printStackTrace();
            channelData = null;
            // Shows the connection error view; its retry ends in onRetry, which requests the
            // channel again.
            handleNetworkError(id, true);
            return;
        }

        // App bar alpha observer
        invalidateOptionsMenu();
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        if (appBarLayout != null){
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Fraction of the scroll range collapsed, scaled to 0..255: offset -150 with
                    // range 300 gives 127, and an expanded bar (offset 0) gives 0, fully
                    // transparent.
                    int new_alpha = (int) ((float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange() * 255);
                    // Puts the alpha in the top byte and keeps the RGB of headerColor, which
                    // onCreate read from the toolbar.
                    toolbar.setBackgroundColor((new_alpha << 24) | (headerColor & 0x00FFFFFF));
                }
            });
        }

        // set header info
        AppUtils.setTextOrHide((TextView) findViewById(R.id.channel_name), channelData.name);
        AppUtils.setTextOrHide((TextView) findViewById(R.id.channel_intro), channelData.intro);
        Glide.with(this).load(channelData.icon).into((ImageView) findViewById(R.id.channel_logo));

        // set initial stream URL
        streamUrl = channelData.m3u8Url;

        // Show optional views
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The same under-5-characters rule that setStreamUrl applies later.
        if (streamUrl == null || streamUrl.length() < 5)
            headerLayout.setVisibility(View.GONE);
        else {
            headerLayout.setVisibility(View.VISIBLE);
            // Even ids pass true here, while the shortcut showcase in onCreateOptionsMenu passes
            // true for odd ids, so the two calls always get opposite flags.
            showShowcase(this, headerLayout.findViewById(R.id.channel_launch_stream_btn), R.string.showcase_channel_floating_stream, "channel_floating", channelId % 2 == 0);
        }

        // Populate tabs with data
        setupTabs(new ChannelPagerAdapter(getSupportFragmentManager()), R.layout.tab);

        // Select correct tab
        viewPager.setCurrentItem(1 - getTabOffset());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        Bundle bundleExtras = getIntent().getExtras();
        if (bundleExtras != null) {
            // Keys that are absent fall back to type 0 and id 1.
            channelType = bundleExtras.getInt("chType", 0);
            channelId = bundleExtras.getInt("chID", 1);
        }

        // Deep-link query parameters override the extras; Integer.valueOf throws
        // NumberFormatException when "id" or "type" is missing or not numeric.
        Uri data = getIntent().getData();
        if (data != null){
            channelId = Integer.valueOf(data.getQueryParameter("id"));
            channelType = Integer.valueOf(data.getQueryParameter("type"));
        }

        headerLayout = findViewById(R.id.channel_header_layout);
        progressOverlay = findViewById(R.id.channel_progress_overlay);
        videoView = (VideoView) findViewById(R.id.channel_stream_view);
        loadChannelInfo();
        correctViewDirection(findViewById(R.id.channel_header_layout));
        // Assumes the toolbar background is a ColorDrawable; the value is kept for the alpha
        // listener in onResponse.
        headerColor = ((ColorDrawable) toolbar.getBackground()).getColor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (channelData != null) {
            getMenuInflater().inflate(R.menu.channel, menu);

            // Showcase helper
            new Handler().post(new Runnable() {
                public void run() {
                    showShowcase(ChannelActivity.this, findViewById(R.id.action_shortcut_channel), R.string.showcase_channel_action_shortcut, "channel_shortcut", channelId % 2 == 1);
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_share_channel:
                // The appended query carries the same "type" and "id" parameters that onCreate
                // reads from a data URI, so a shared link can reopen this channel.
                String shareText = getString(R.string.channel_share_text, channelData.name) + String.format("http://channels.example/channel/?type=%s&id=%s", String.valueOf(channelType), String.valueOf(channelId));

                // Log share event
                AppUtils.logContentView("CHANNEL", channelData.name, AppUtils.logoPathPrefixes[channelType] + String.valueOf(channelData.id));

                AppUtils.shareText(ChannelActivity.this, shareText);
                return true;

            case R.id.action_shortcut_channel:
                try {
                    ImageView channelLogo = (ImageView) findViewById(R.id.channel_logo);
                    // Works only when Glide has already put a GlideBitmapDrawable in the logo;
                    // otherwise the null drawable or failed cast is caught and no shortcut is
                    // added. The shortcut reuses this activity's intent, so it reopens the same
                    // channel.
                    Bitmap logoBitmap = ((GlideBitmapDrawable) channelLogo.getDrawable().getCurrent()).getBitmap();
                    AppUtils.installShortcut(ChannelActivity.this, channelData.name, logoBitmap, getIntent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setStreamUrl(String url) {
        // Called by ChannelPlayFragment with its smart URL, which may be null; the visibility rule
        // matches onResponse.
        streamUrl = url;
        if (streamUrl == null || streamUrl.length() < 5)
            headerLayout.setVisibility(View.GONE);
        else
            headerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads channelData when each fragment is created, so it must only be built after onResponse
     * has parsed it.
     */
    public final class ChannelPagerAdapter extends FragmentPagerAdapter {

        public ChannelPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // Pass arguments to fragment
            Bundle args = new Bundle();
            args.putInt("chType", channelType);
            args.putInt("chID", channelId);

            // Logical index 0 = programs, 1 = play, 2 = info; for type 2, position 1 becomes index
            // 2, the info tab.
            switch (position + getTabOffset()){
                case 0:
                    fragment = new ChannelProgramsFragment();
                    args.putString("programsUrl", channelData.programsUrl);
                    args.putString("programsSelectStr", channelData.programsSelect);
                    args.putLong("programsFlags", channelData.programsFlags);
                    args.putString("programsCookies", channelData.programsCookie);
                    args.putString("channelName", channelData.name);
                    break;

                case 2:
                    fragment = new ChannelInfoFragment();
                    args.putString("channelAbout", channelData.about);
                    args.putString("channelFreq", channelData.frequency);
                    break;

                case 1:
                default:
                    fragment = new ChannelPlayFragment();
                    break;
            }

            // Every tab gets chType and chID; programs and info also get the channelData fields
            // they display.
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // With three titles, for example, type 2 channels show two tabs and all other types
            // show three.
            return MainConstants.channelSectionTitles.length - getTabOffset();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same shift as getItem, so titles stay aligned with fragments.
            return getString(MainConstants.channelSectionTitles[position + getTabOffset()]);
        }
    }

    @Override
    public boolean handleNetworkError(int id, boolean canRetry) {
        // The false flag here, against true in handleNoInternet, tells the error view which of the
        // two cases it shows.
        ConnectionErrorHelper.showConnectionError(getSupportFragmentManager(), this, R.id.container, false);
        return true;
    }

    @Override
    public boolean handleNoInternet(int id) {
        ConnectionErrorHelper.showConnectionError(getSupportFragmentManager(), this, R.id.container, true);
        return true;
    }

    @Override
    public void onRetry() {
        // Removes the error view before requesting again, so a second failure can show it afresh.
        ConnectionErrorHelper.hideConnectionError(getSupportFragmentManager());
        loadChannelInfo();
    }

    @Override
    public void onClick(View v) {
        boolean isPlaying;
        switch (v.getId()){
            case R.id.channel_launch_stream_btn:
                // Player id type*10000 + id: type 1, id 42 gives 10042, distinct per channel while
                // ids stay below 10000.
                AppUtils.openFloatingPlayer(this, channelType * 10000 + channelId, channelData.name, streamUrl);
                break;

            case R.id.channel_fullscreen_btn:
                AppUtils.playStream(this, channelData.name, streamUrl);
                break;

            case R.id.channel_stream_play_btn:
                isPlaying = true;
                // Offline, only a warning toast is shown, and the play button stays visible for
                // another try.
                if (!AppUtils.isNetworkConnected(ChannelActivity.this)) {
                    showToast(ChannelActivity.this, R.string.toast_no_internet, Toast.LENGTH_SHORT, BetterActivity.ToastType.WARNING);
                    isPlaying = false;
                } else {
                    findViewById(R.id.channel_stream_loading).setVisibility(View.VISIBLE);
                    videoView.setVideoPath(streamUrl);
                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer player, int what, int extra) {
                            // Shows the error, stops playback, hides the spinner and brings back
                            // the play button; returning true marks the error as handled.
                            showMessageDialog(0, channelType >= 2 ? R.string.stream_general_error_unknown : R.string.stream_irib_error_unknown, R.string.dialog_ok, 0, 0, null, null, null, true);
                            videoView.stopPlayback();
                            findViewById(R.id.channel_stream_loading).setVisibility(View.GONE);
                            findViewById(R.id.channel_stream_play_btn).setVisibility(View.VISIBLE);
                            return true;
                        }
                    });
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Playback starts only once the stream is prepared, and the spinner
                            // shown before setVideoPath is hidden at that point.
                            findViewById(R.id.channel_stream_loading).setVisibility(View.GONE);
                            videoView.start();
                        }
                    });
                }
                if (isPlaying)
                    v.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onStop() {
        // stopPlayback is called only when the player is actually playing.
        if (videoView.isPlaying())
            videoView.stopPlayback();
        NetworkTask.cancelAll(this, BetterActivity.activityName);
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Before API M the base context is wrapped with BaseContextWrapper; from M on it is used
        // as given.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            super.attachBaseContext(BaseContextWrapper.wrap(newBase));
        }
        else {
            super.attachBaseContext(newBase);
        }
    }
}
