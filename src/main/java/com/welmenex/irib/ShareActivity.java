/*
 * Share screen whose two handlers log an Answers event, then share the APK file or a text with its
 * download link.
 */
package com.welmenex.irib;

import android.os.Bundle;
import android.view.View;

import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

public class ShareActivity extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
    }

    public void shareApk(View v) {
        AppUtils.logContentView("APP", "APP_FILE", "0");
        AppUtils.shareApp(this);
    }

    public void shareLink(View v) {
        AppUtils.logContentView("APP", "APP_LINK", "0");
        // The message resource takes two format arguments: a provider name and the APK URL.
        AppUtils.shareText(this, getString(R.string.share_message_for_provider, "تابش", AppUtils.getApkUrl()));
    }
}
