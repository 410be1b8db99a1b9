/*
 * Runs account actions such as register, login and logout against the API, one action per task
 * chosen by index. The same index selects the action name and the progress dialog text, and the
 * constructor always turns the dialog on. requestAction sends the call uncached, and the callbacks
 * show the server message, log the user out when the server asks, and report success or failure to
 * a ProfileTaskListener.
 */
package com.welmenex.irib.network;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTask extends NetworkTask implements Response.ErrorListener, Response.Listener {
    private static final String TAG = ProfileTask.class.getSimpleName();
    private static final String[] ACTIONS = {
            "register",       // create a new user account
            "login",          // login with a user account
            "getprofile",     // get info about specified user
            "changepass",     // change a user's password
            "forgotpass",     // send a forgotten-password request
            "editprofile",    // edit a user's account
            "logout",         // logout of an account
    };

    /**
     * Parallel to ACTIONS: entry i is the dialog text for action i, so both arrays must keep the
     * same order and length.
     */
    private static final int[] MESSAGES = {
            R.string.profile_dialog_registering,
            R.string.profile_dialog_logging_in,
            R.string.profile_dialog_getting_profile,
            R.string.toast_please_wait,
            R.string.toast_please_wait,
            R.string.toast_please_wait,
            R.string.profile_dialog_logging_out,
    };

    private ProfileTaskListener listener;

    public ProfileTask(Context context, Map<String, String> params, int index, ProfileTaskListener listener) {
        super(context, params, index, true);
        this.listener = listener;
    }

    @Override
    public final String getProgressMessage() {
        return contextRef.get().getString(MESSAGES[index]);
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        hideProgress();
        if (error instanceof NoConnectionError) {
            // The listener is told of the failure, then the base toast shows.
            listener.handleFailure(index);
            super.showNoInternet();
        } else
            showNetworkError();
    }

    @Override
    public final void onResponse(Object response) {
        hideProgress();

        JSONObject jObj;
        boolean status = false;
        String msg;

        try {
            if (response == null)
                showNetworkError();
            else {
                jObj = new JSONObject((String) response);

                // show message
                if (jObj.has("msg")) {
                    msg = jObj.getString("msg");
                    // Unlike ApiTask, the message is shown even when it is an empty string.
                    BetterActivity.showToast(contextRef.get(), msg, BetterActivity.ToastType.INFO);
                }

                // get status
                status = jObj.getBoolean("status");

                if (status)
                    listener.onSuccess(index, jObj);

                else {
                    // needlogin is only checked on a failed status; the user is logged out and
                    // asked to log in before the general failure callback runs.
                    if (jObj.has("needlogin")) {
                        ProfileHelper.logout(contextRef.get());
                        listener.onLoginRequired();
                    }
                    listener.handleFailure(index);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showNetworkError();
        } catch (Exception e) {
            // Other exceptions, such as a listener throwing, are only logged, with no failure
            // callback.
            e.printStackTrace();
        }
    }

    @Override
    protected final void showNetworkError() {
        // The listener hears of the failure first, and the warning toast shows whatever
        // handleFailure returns.
        listener.handleFailure(index);
        super.showNetworkError();
    }

    @Override
    protected final void showNoInternet() {
        super.showNoInternet();
    }

    public final void requestAction(String tag) {
        showProgress();
        // Account calls are never cached: with cache false and a TTL of 0, any stored reply under
        // the same key is removed before sending.
        ApiRequestManager.getApiInstance(contextRef.get()).requestApi(ACTIONS[index], params, tag, false, 0, this, this);
    }

    //////////////////////////////////////////////////////////////////////

    public interface ProfileTaskListener {
        void onSuccess(int index, JSONObject jObj);

        boolean handleFailure(int index);

        void onLoginRequired();
    }
}
