package com.welmenex.irib.market.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.welmenex.irib.Await;
import com.welmenex.irib.MainActivity;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketTabsTest {

    private MainActivity activity;

    /** Opens a section of MainActivity as its tile does and shows a tab of its pager. */
    private Fragment tab(int section, int position) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openSection(section);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static RecyclerView list(Fragment f) {
        RecyclerView list = f.getView().findViewById(R.id.base_list);
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void smoke() {
        Fragment f = tab(MainActivity.Section.FILM, 1);
        RecyclerView l = list(f);
        assertEquals(5, l.getAdapter().getItemCount());
    }
}
