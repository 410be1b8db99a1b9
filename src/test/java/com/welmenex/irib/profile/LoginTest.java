package com.welmenex.irib.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static ProfileActivity start(int reason, int requestCode) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileHelper.startProfileActivity(host, reason, requestCode);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    static Fragment page(ProfileActivity a) {
        Fragment[] f = new Fragment[1];
        Await.until(() -> (f[0] = a.getSupportFragmentManager().findFragmentById(R.id.container)) != null && f[0].getView() != null);
        return f[0];
    }

    @Test
    public void explore() {
        ProfileActivity a = start(ProfileHelper.LoginReason.PROFILE, 0);
        Fragment f = page(a);
        System.out.println("PAGE " + f + " title " + a.getTitle());
        View v = f.getView();
        ((EditText) v.findViewById(R.id.login_edit_email)).setText("vip@example.com");
        ((EditText) v.findViewById(R.id.login_edit_password)).setText("secret");
        v.findViewById(R.id.login_login_btn).performClick();
        Await.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
        Fragment p = page(a);
        Await.until(() -> ((TextView) p.getView().findViewById(R.id.profile_credit)).getText().length() > 0);
        System.out.println("CREDIT " + ((TextView) p.getView().findViewById(R.id.profile_credit)).getText() + " title " + a.getTitle());
        for (Fragment x : a.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + x + " " + x.getView());
        Fragment info = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        info.getView().findViewById(R.id.profile_edit_btn).performClick();
        Await.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditProfileFragment);
        Fragment e = page(a);
        System.out.println("EDIT name " + ((TextView) e.getView().findViewById(R.id.profile_edit_name)).getText() + " title " + a.getTitle());
        e.getView().findViewById(R.id.profile_edit_submit_btn).performClick();
        Await.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
        Fragment p2 = page(a);
        Await.until(() -> ((TextView) p2.getView().findViewById(R.id.profile_credit)).getText().length() > 0);
        for (int i = 0; i < 20; i++) org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment x : a.getSupportFragmentManager().getFragments()) System.out.println("FRAG2 " + x + " " + x.getView() + " parent " + (x.getView() == null ? null : x.getView().getParent()));
        android.support.v4.view.ViewPager pager = p2.getView().findViewById(R.id.pager);
        System.out.println("PAGER children " + pager.getChildCount());
    }
}
