/*
 * Hosts ChannelTabsFragment in the container and passes this activity's intent extras to it as
 * arguments. The fragment is added only on first creation, so the container never holds two
 * copies.
 */
package com.welmenex.irib.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

public class ChannelsActivity extends BetterActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // A recreated activity gets its tabs fragment back from the saved state.
        if (savedInstanceState != null)
            return;
        Fragment fragment = new ChannelTabsFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }
}
