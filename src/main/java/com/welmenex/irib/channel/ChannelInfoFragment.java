/*
 * Shows a channel's about text and frequency, which ChannelActivity's pager passes as the
 * "channelAbout" and "channelFreq" arguments.
 */
package com.welmenex.irib.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterFragment;

public final class ChannelInfoFragment extends BetterFragment {

    String aboutText;
    String freqText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_channel_info, container, false);
        // onCreate has already read the arguments, since it runs before onCreateView in the
        // fragment lifecycle; missing arguments reach here as null.
        AppUtils.setTextOrHideParent(view, R.id.channel_info_about, aboutText);
        AppUtils.setTextOrHideParent(view, R.id.channel_info_freq, freqText);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read at creation; without them both texts stay null and go to
        // setTextOrHideParent as null.
        Bundle bundleExtras = getArguments();
        if (bundleExtras != null) {
            aboutText = bundleExtras.getString("channelAbout");
            freqText = bundleExtras.getString("channelFreq");
        }
    }
}
