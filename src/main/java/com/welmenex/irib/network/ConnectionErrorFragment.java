/*
 * Fills a container with a connection error panel offering Wi-Fi settings, wireless settings and
 * retry buttons. ConnectionErrorHelper sets listener and noInternet on a new instance before
 * adding it, and onCreateView reads noInternet to pick which buttons and text appear. Retry calls
 * back to the listener until the view is destroyed.
 */
package com.welmenex.irib.network;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterFragment;

/**
 * Warning pop-up that gets shown when a network error occurs.
 * Listens to events to act accordingly.
 */
public final class ConnectionErrorFragment extends BetterFragment implements View.OnClickListener {

    // layout views
    View dataSettingsButton;
    View wifiSettingsButton;
    View retryButton;

    // other vars
    RetryListener listener;
    /**
     * Neither field is saved in a bundle, so an instance rebuilt by the framework starts with
     * noInternet false and no listener.
     */
    boolean noInternet;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_connection_error, container, false);

        // hook views to corresponding listeners
        wifiSettingsButton = v.findViewById(R.id.connection_error_wifi_settings_btn);
        wifiSettingsButton.setOnClickListener(this);
        dataSettingsButton = v.findViewById(R.id.connection_error_data_settings_btn);
        dataSettingsButton.setOnClickListener(this);
        retryButton = v.findViewById(R.id.connection_error_retry_btn);
        retryButton.setOnClickListener(this);

        // When the failure is not a lack of connectivity, the settings shortcuts are hidden and
        // only retry remains.
        if (!noInternet) {
            wifiSettingsButton.setVisibility(View.GONE);
            dataSettingsButton.setVisibility(View.GONE);
        }

        // custom error description
        String desc = noInternet
                ? getString(R.string.connection_error_no_internet)
                : getString(R.string.network_null_response);
        AppUtils.setTextById(v, R.id.connection_error_desc, desc);

        return v;
    }

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.connection_error_wifi_settings_btn:
                // startActivity throws when no activity handles the settings intent; the exception
                // is swallowed so the click simply does nothing.
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception ignored) {
                }
                break;
            case R.id.connection_error_data_settings_btn:
                try {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                } catch (Exception ignored) {
                }
                break;
            case R.id.connection_error_retry_btn:
                // The listener may already be null after onDestroyView or after
                // ConnectionErrorHelper cleared it, so the click then has no effect.
                if (listener != null)
                    listener.onRetry();
                break;
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // remove listener
        listener = null;
    }

}
