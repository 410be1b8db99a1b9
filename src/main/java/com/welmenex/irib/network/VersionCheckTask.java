/*
 * Compares a version number received as a plain text reply with the running version and reports
 * the result to a VersionCheckListener. A silent check shows no dialog or toast and skips
 * onUpdateCheckFinished, but onUpdateAvailable is still called.
 */
package com.welmenex.irib.network;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welmenex.mobiletv.Saramad.R;

public final class VersionCheckTask extends NetworkTask implements Response.ErrorListener, Response.Listener {
    // hide progress messages or not
    boolean silent;
    int currentVersion;
    private VersionCheckListener listener;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public VersionCheckTask(
            Context context,
            int version,
            VersionCheckListener listener,
            boolean silent) {
        // No parameters and index 0; the progress dialog is shown only when not silent.
        super(context, null, 0, !silent);

        this.currentVersion = version;
        this.listener = listener;
        this.silent = silent;
    }

    private void notifyResult(boolean isError) {
        if (!silent)
            listener.onUpdateCheckFinished(isError);
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        hideProgress();
        if (error instanceof NoConnectionError) {
            // Without a connection a non-silent check shows the no-internet toast but does not
            // notify the listener; a silent one does nothing.
            if (!silent)
                showNoInternet();
        } else
            notifyResult(true);
    }

    @Override
    public final void onResponse(Object response) {
        hideProgress();

        if (response == null) {
            notifyResult(true);
        } else {
            String versionStr = (String) response;
            int newVersion;

            try {
                // The whole body must be a bare integer: 42 parses, but 42 followed by a newline
                // throws and is reported as an error.
                newVersion = Integer.valueOf(versionStr);
            } catch (Exception e) {
                notifyResult(true);
                return;
            }

            // For example a reply of 42 with currentVersion 40 reports an update; 40 or lower
            // reports none.
            if (newVersion > currentVersion)
                listener.onUpdateAvailable();
            else  // no update available
                notifyResult(false);
        }
    }

    @Override
    public final String getProgressMessage() {
        return contextRef.get().getString(R.string.dialog_update_check_progress);
    }

    public interface VersionCheckListener {
        void onUpdateCheckFinished(boolean hadError);

        void onUpdateAvailable();
    }
}
