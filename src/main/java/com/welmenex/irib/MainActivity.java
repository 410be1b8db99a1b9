/*
 * Hosts a tile fragment and routes each section that fragment reports. FILM and LEARNING swap a
 * tab fragment into the same container with a back-stack entry, so Back returns to the tiles.
 * Every other section value starts ChannelsActivity with that value as its channel type. The About
 * menu item uses the same fragment swap.
 */
package com.welmenex.irib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.welmenex.irib.channel.ChannelsActivity;
import com.welmenex.irib.market.home.MarketTabsFragment;
import com.welmenex.irib.market.home.TabsFragment;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

/**
 * Shows the featured tiles and opens the section of the tile tapped: channels in their own
 * screen, the market and learning tabs in place of the tiles.
 */
public class MainActivity extends BetterActivity implements MainFragment.MainFragmentCallbacks {

    /**
     * TV, RADIO and WEBCAM equal the channel types ChannelsActivity is given as "chType".
     */
    public static final class Section {
        public static final int TV = 0;
        public static final int RADIO = 1;
        public static final int WEBCAM = 2;
        public static final int FILM = 3;
        public static final int LEARNING = 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // After a recreation the fragment manager restores the tile fragment itself, so adding one
        // here would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
    }

    @Override
    public void openSection(int section) {
        if (section == Section.FILM || section == Section.LEARNING) {
            showFragment(section == Section.FILM ? new MarketTabsFragment() : new TabsFragment());
        } else {
            // Any value other than FILM or LEARNING lands here, e.g. RADIO starts ChannelsActivity
            // with chType 1.
            Intent intent = new Intent(this, ChannelsActivity.class);
            intent.putExtra("chType", section);
            startActivity(intent);
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            showFragment(new AboutFragment());
            return true;
        }
        // Other items fall through to the platform's handling.
        return super.onOptionsItemSelected(item);
    }
}
