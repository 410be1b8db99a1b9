/*
 * Lists the playback options for one channel and launches the chosen stream in an external app.
 * onCreate reads the type and id, and onCreateView inflates a radio (type 1) or TV layout and
 * requests the links with "onlyLinks". onResponse parses them into server links for radio or
 * bitrate links for TV. It shows a button for each non-null link and passes the smart URL to the
 * activity through channelCallbacks. A click picks the matching URL, and playUrl opens a viewer,
 * or InstallActivity when no suitable player exists.
 */
package com.welmenex.irib.channel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.InstallActivity;
import com.welmenex.irib.MainConstants;
import com.welmenex.irib.channel.model.ChannelQualityLinks;
import com.welmenex.irib.channel.model.ChannelSideLinks;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;
import ir.privavik.BetterFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelPlayFragment extends BetterFragment implements View.OnClickListener, ApiTask.ApiTaskListener {

    /**
     * Set in onAttach from the hosting context and cleared in onDetach, so a late response never
     * calls into a detached activity.
     */
    ChannelDataCallbacks channelCallbacks;
    View loadingView;
    private int channelType;
    private int channelId;

    /**
     * Empty until onResponse overwrites them with parsed values, which may be null; fields for the
     * other layout's buttons stay empty.
     */
    private String smartUrl = "";
    private String verylowUrl = "";
    private String lowUrl = "";
    private String normalUrl = "";
    private String highUrl = "";
    private String veryhighUrl = "";
    private String ultra1Url = "";
    private String server1Url = "";
    private String server2Url = "";
    private String server3Url = "";

    /**
     * Hidden until a response brings a non-null smart URL.
     */
    View smartButton;

    /**
     * Only null hides a button; an empty string still shows it, and onClick then ignores the click
     * because of its length check.
     */
    private void showQualityButton(View sourceView, int id, String url){
        View btn = sourceView.findViewById(id);
        if (url == null)
            btn.setVisibility(View.GONE);
        else {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
        }
    }

    private boolean isAppInstalled(String packageName){
        boolean installed;

        try{
            // Throws NameNotFoundException when the package is absent, which yields false.
            getActivity().getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e){
            installed = false;
        }

        return installed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Type 1 uses the radio layout with server buttons; other types use the TV layout with
        // bitrate buttons. Both must contain the smart button and the loading view.
        View view = inflater.inflate(channelType == 1 ? R.layout.fragment_play_radio : R.layout.fragment_play_tv, container, false);
        loadingView = view.findViewById(R.id.channel_data_loading);

        smartButton = view.findViewById(R.id.quality_smart_btn);
        smartButton.setVisibility(View.GONE);
        smartButton.setOnClickListener(this);

        // Request channels data
        Map<String, String> values = new HashMap<>();
        values.put("table", MainConstants.sectionKeys[channelType]);
        values.put("id", String.valueOf(channelId));
        values.put("onlyLinks", "1");
        ApiTask apiTask = new ApiTask(getActivity(), values, 7, this, loadingView);
        // Uses the same request id 7 as ChannelActivity and is tagged with the activity name, so
        // the activity's onStop cancelAll also cancels it.
        apiTask.request(BetterActivity.getActivityName(), true, 5);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        channelCallbacks = null;
    }

    @Override
    public void onResponse(int id, JSONObject jResult) {
        // The response may arrive after the fragment is removed, when getView would no longer
        // return its views.
        if (isAdded()) {
            // optJSONArray returns null instead of throwing, so a missing key or empty array falls
            // back to an empty JSONObject below.
            JSONArray jStreamData = jResult.optJSONArray("streamdata");
            // A response without stream data has no links, so no quality button shows.
            JSONObject jLinks = jStreamData == null || jStreamData.optJSONObject(0) == null ? new JSONObject() : jStreamData.optJSONObject(0);

            if (channelType == 1) {
                // Set quality links
                ChannelSideLinks data = new ChannelSideLinks();
                data.parse(jLinks, channelType);
                smartUrl = data.m3u8Url;
                server1Url = data.sideLink1;
                server2Url = data.sideLink2;
                server3Url = data.sideLink3;
            } else {
                // Set quality links
                ChannelQualityLinks data = new ChannelQualityLinks();
                data.parse(jLinks, channelType);
                smartUrl = data.m3u8Url;
                verylowUrl = data.quality64Url;
                lowUrl = data.quality128Url;
                normalUrl = data.quality192Url;
                highUrl = data.quality256Url;
                veryhighUrl = data.quality512Url;
                ultra1Url = data.quality1024Url;
            }

            // There is no else branch: the button stays hidden from onCreateView unless a smart
            // URL exists.
            if (smartUrl != null)
                smartButton.setVisibility(View.VISIBLE);

            // Show appropriate action buttons
            View currentView = getView();
            if (channelType == 1) {
                showQualityButton(currentView, R.id.quality_server1_btn, server1Url);
                showQualityButton(currentView, R.id.quality_server2_btn, server2Url);
                showQualityButton(currentView, R.id.quality_server3_btn, server3Url);
            } else {
                showQualityButton(currentView, R.id.quality_verylow_btn, verylowUrl);
                showQualityButton(currentView, R.id.quality_low_btn, lowUrl);
                showQualityButton(currentView, R.id.quality_normal_btn, normalUrl);
                showQualityButton(currentView, R.id.quality_high_btn, highUrl);
                showQualityButton(currentView, R.id.quality_veryhigh_btn, veryhighUrl);
                showQualityButton(currentView, R.id.quality_ultra1_btn, ultra1Url);
            }

            // Null once the fragment is detached; otherwise the activity applies its
            // under-5-characters rule to this URL.
            if (channelCallbacks != null)
                channelCallbacks.setStreamUrl(smartUrl);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // For the callbacks to the activity.
        try {
            // A host that does not implement ChannelDataCallbacks fails at attach time with a
            // clearer message.
            channelCallbacks = (ChannelDataCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ChannelDataCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundleExtras = getArguments();
        if (bundleExtras != null) {
            // Defaults match ChannelActivity: type 0 and id 1.
            channelType = bundleExtras.getInt("chType", 0);
            channelId = bundleExtras.getInt("chID", 1);
        }
    }

    @Override
    public boolean handleNetworkError(int id, boolean canRetry) {
        // Both return false, and this fragment shows no error view of its own.
        return false;
    }

    @Override
    public boolean handleNoInternet(int id) {
        return false;
    }

    public final void playUrl(String playStreamUrl) {
        // mms streams need one of the known external players
        boolean ready = !(playStreamUrl.startsWith("mms") && !isAppInstalled("com.mxtech.videoplayer.ad") && !isAppInstalled("com.mxtech.videoplayer.pro") && !isAppInstalled("me.abitno.vplayer.t") && !isAppInstalled("com.daroonplayer.dsplayer") && !isAppInstalled("com.daroonsoft.player"));
        if (!ready) {
            Intent intentInstall = new Intent(getActivity(), InstallActivity.class);
            startActivity(intentInstall);
        } else {
            Intent intentPlay = new Intent(Intent.ACTION_VIEW);
            intentPlay.setData(Uri.parse(playStreamUrl));
            // NEW_TASK with SINGLE_TOP starts the viewer in its own task, and an instance already
            // on top is reused.
            intentPlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                startActivity(intentPlay);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Intent intentInstall = new Intent(getActivity(), InstallActivity.class);
                startActivity(intentInstall);
            }
        }
    }

    @Override
    public void onClick(View v) {
        String url = "";

        switch (v.getId()) {
            case R.id.quality_smart_btn:
                url = smartUrl;
                break;

            case R.id.quality_server1_btn:
                url = server1Url;
                break;

            case R.id.quality_server2_btn:
                url = server2Url;
                break;

            case R.id.quality_server3_btn:
                url = server3Url;
                break;

            case R.id.quality_verylow_btn:
                url = verylowUrl;
                break;

            case R.id.quality_low_btn:
                url = lowUrl;
                break;

            case R.id.quality_normal_btn:
                url = normalUrl;
                break;

            case R.id.quality_high_btn:
                url = highUrl;
                break;

            case R.id.quality_veryhigh_btn:
                url = veryhighUrl;
                break;

            case R.id.quality_ultra1_btn:
                url = ultra1Url;
                break;

            default:
                break;
        }

        // Final so the dialog listener below can capture it.
        final String playableUrl = AppUtils.orDefault(url, "");

        // URLs under 2 characters, such as the empty initial value or an unknown button id, do
        // nothing.
        if (playableUrl.length() >= 2) {
            if (!AppUtils.isNetworkConnected(getActivity())){
                // Offline, a dialog opens; its listener calls playUrl anyway once the user
                // confirms they are connected.
                BetterActivity.showMessageDialog(getActivity(), 0, R.string.dialog_network_unavailable, R.string.dialog_cancel, R.string.dialog_im_connected,
                    0, null, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            playUrl(playableUrl);
                        }
                    }, null, true);
            } else {
                playUrl(playableUrl);
            }
        }
    }
}
