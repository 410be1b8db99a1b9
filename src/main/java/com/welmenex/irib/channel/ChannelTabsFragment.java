/*
 * Builds the tab pager for one channel type, with one ChannelListFragment per category section.
 * The type and the widget flag come from this fragment's arguments and are copied into each page's
 * arguments, so a widget pick flows through to the list.
 */
package com.welmenex.irib.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welmenex.irib.MainConstants;
import com.welmenex.irib.ui.BaseTabsFragment;

public final class ChannelTabsFragment extends BaseTabsFragment {
  int chType;
  boolean calledFromWidget;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      chType = args.getInt("chType");
      calledFromWidget = args.getBoolean("calledFromWidget", false);
    }
    // Webcam tabs, type 2, get fixed widths.
    fixedWidthTabs = (chType == 2) ? true : false;
    pagerAdapter = new ChannelTabsAdapter(getChildFragmentManager());
  }

  public final class ChannelTabsAdapter extends FragmentPagerAdapter {
    public ChannelTabsAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int sectionNumber) {
      Bundle args = new Bundle();
      Fragment listF = new ChannelListFragment();
      args.putInt("chType", chType);
      // Categories are 1-based, so section 0 lists category 1.
      args.putInt("chCat", sectionNumber + 1);
      args.putBoolean("calledFromWidget", calledFromWidget);
      listF.setArguments(args);
      return listF;
    }

    @Override
    public int getCount() {
      // The number of sections is looked up by chType in MainConstants.
      return MainConstants.sectionCounts[chType];
    }

    @Override
    public CharSequence getPageTitle(int position) {
      String res;
      // Only types 0 to 2 have titles; any other type gets empty tab titles.
      switch (chType) {
        case 0:
          res = getString(MainConstants.tvSectionTitles[position]);
          break;
        case 1:
          res = getString(MainConstants.radioSectionTitles[position]);
          break;
        case 2:
          res = getString(MainConstants.webcamSectionTitles[position]);
          break;
        default:
          res = "";
      }
      return res;
    }
  }
}
