/*
 * Reads a caption, a stream link and a window id from its launch extras, opens a floating
 * PlayerWindow for that id and sends it the caption and link. If there is no stream link, it
 * finishes without doing anything. On Android 6.0 and later without overlay permission, it opens
 * the system permission screen and shows a hint toast instead. Every branch ends with finish(), so
 * the activity never stays open.
 */
package com.welmenex.irib.floating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.welmenex.irib.floating.window.FloatingWindow;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

/**
 * This Activity used to create new FloatingWindow and update its context
 */
public class FloatingPlayerActivity extends Activity {

    String caption = "";

    String streamLink = "";

    /**
     * Used as the floating window id; it stays 0 when the extras or that key are absent.
     */
    int windowId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Window details
        windowId = 0;
        caption = "";
        streamLink = ""; 
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            windowId = 
                extra.getInt("floatingWindowId", 0);
            // No default here, so a missing caption becomes null and is passed on to the window
            // as-is.
            caption = extra.getString("caption");
            // The empty default means the length check below never sees null, even if the key
            // holds an explicit null.
            streamLink = extra.getString("streamLink", "");
        }

        // Nothing to play
        if (streamLink.length() <= 0) {
            finish();
        }
        // Check permission on Android 6.0 Marshmallow
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            // ask for setting Permission
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())
            ));

            // Show Toast
            BetterActivity.showToast(this,
                R.string.toast_floating_window_permission,
                Toast.LENGTH_LONG,
                BetterActivity.ToastType.INFO
            );

            // Nothing retries after the permission is granted, so the user has to launch the
            // player again.
            finish();
        }
        // ok, create new Window
        else { 
            // Show the window, then send it the stream details
            FloatingWindow.show(this, PlayerWindow.class, windowId);
            Bundle bundle = new Bundle();
            bundle.putString("caption", caption);
            bundle.putString("streamLink", streamLink);
            FloatingWindow.sendData(
                this,
                PlayerWindow.class,
                windowId,
                bundle
            );
            finish();
        }
    }
}
