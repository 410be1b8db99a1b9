package com.welmenex.irib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

/**
 * Offered when an mms stream has no player app: lists the players that can play it and opens the
 * store page of the one tapped.
 */
public class InstallActivity extends BetterActivity implements AdapterView.OnItemClickListener {

    /**
     * The players ChannelPlayFragment looks for, in the order of the install_player_names labels.
     */
    static final String[] PLAYER_PACKAGES = {"com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.pro",
            "me.abitno.vplayer.t", "com.daroonplayer.dsplayer", "com.daroonsoft.player"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        setTitle(R.string.install_player_title);
        ((ListView) findViewById(R.id.install_list)).setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes PLAYER_PACKAGES, so the install_list entries must keep the same order
        // and count as this array.
        String packageName = PLAYER_PACKAGES[position];
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // no store app: open the store's web page instead
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
