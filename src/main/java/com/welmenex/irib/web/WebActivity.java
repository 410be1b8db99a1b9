/*
 * Hosts the web fragment and a styled address bar. On first creation it adds a WebFragment under
 * web_browser and passes it the launching intent's extras. After recreation the fragment manager
 * restores that fragment instead. The fragment calls showAddress each time a page starts loading,
 * and a click on the close button finishes the activity.
 */
package com.welmenex.irib.web;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

/**
 * Hosts the web fragment and shows the address of the current page.
 */
public class WebActivity extends BetterActivity implements View.OnClickListener, PageUrlListener {

    TextView addressView;

    @Override
    public final void showAddress(String url) {
        Spannable link;
        int proto = -1, path = -1;
        boolean secure = url.startsWith("https");
        link = new SpannableString(url);
        proto = url.indexOf("://");
        if (proto >= 0) {
            //set proto color
            if (secure) {
                link.setSpan(new ForegroundColorSpan(Color.GREEN), 0, proto, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                addressView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock, 0, 0, 0);
            } else
                addressView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            //color the path after scheme://host differently
            path = url.indexOf("/", proto + 3);
            if (path >= 0)
                link.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary_text_trans)), path, url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            addressView.setText(link, TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.web_close_btn)
            finish();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_web);
        addressView = (TextView)findViewById(R.id.web_address);
        // A recreated activity gets its web fragment back from the saved state.
        if (state != null)
            return;
        Fragment fragment = new WebFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.web_browser, fragment).commit();
    }
}
