package com.welmenex.irib.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {

    static ChannelActivity open(String type, String id) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://channels.example/channel/?type=" + type + "&id=" + id));
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, link).setup().get();
        Await.until(() -> pager(activity).getAdapter() != null || activity.getSupportFragmentManager().findFragmentByTag("connErrorFragment") != null);
        return activity;
    }

    static ViewPager pager(ChannelActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    @Test
    public void deepLinkShowsTheChannel() {
        ChannelActivity activity = open("0", "1");
        assertEquals("Channel One", ((TextView) activity.findViewById(R.id.channel_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.headerLayout.getVisibility());
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals(1, pager(activity).getCurrentItem());
    }
}
