package com.welmenex.irib.market.provider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.text.TextUtils;

import com.welmenex.irib.Await;
import com.welmenex.irib.SplashActivity;
import com.welmenex.mobiletv.Saramad.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProviderActivityTest {

    @Test
    public void loads() {
        ProviderActivity a = start();
        System.out.println("TITLE " + ((CollapsingToolbarLayout) a.findViewById(R.id.collapsing_toolbar)).getTitle());
        System.out.println("ICON " + shadowOf((android.graphics.drawable.Drawable) ReflectionHelpers.getField(a.fab, "mIcon")).getCreatedFromResId() + " buy=" + R.drawable.ic_buy);
        Await.until(() -> ((android.widget.ImageView) a.findViewById(R.id.provider_avatar_image)).getDrawable() != null);
        System.out.println("AVATAR " + ((android.widget.ImageView) a.findViewById(R.id.provider_avatar_image)).getDrawable());
    }

    private static ProviderActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        CollapsingToolbarLayout title = (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
        Await.until(() -> !TextUtils.isEmpty(title.getTitle()));
        return activity;
    }
}
