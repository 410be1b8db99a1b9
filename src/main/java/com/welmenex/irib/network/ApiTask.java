/*
 * Runs one JSON API call chosen by an index into the endpoint table and routes the outcome to an
 * ApiTaskListener. request shows progress and queues a POST through the shared ApiRequestManager,
 * with this object as both success and error callback. Error paths first offer the problem to the
 * listener and fall back to the base class toasts only when it returns false.
 */
package com.welmenex.irib.network;

import android.content.Context;
import android.view.View;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask extends NetworkTask implements Response.ErrorListener, Response.Listener {
    private static final String TAG = ApiTask.class.getSimpleName();
    /**
     * Indexed by the task's index; several pairs of indexes name the same action, and an index
     * outside 0 to 32 fails with an array index exception when request runs.
     */
    private static final String[] ENDPOINTS = {
            "getallcats",          //  0
            "getproducts",         //  1
            "getproduct",          //  2
            "gethome",             //  3
            "getproviders",        //  4
            "getprovider",         //  5
            "getintro",            //  6
            "getstreamdata",       //  7
            "getgenres",           //  8
            "getpersonsinproduct", //  9
            "getperson",           // 10
            "sendpersonlike",      // 11
            "getpersonphotos",     // 12
            "getcomments",         // 13
            "getrates",            // 14
            "sendcomment",         // 15
            "sendcommentrate",     // 16
            "sendcommentreport",   // 17
            "getpaymentmethods",   // 18
            "googlepay",           // 19
            "googlepay",           // 20
            "bazaarpay",           // 21
            "bazaarpay",           // 22
            "jhubpay",             // 23
            "jhubpay",             // 24
            "getstreamlist",       // 25
            "getsubscriptions",    // 26
            "getusersubs",         // 27
            "sendproductfavorite/add",     // 28
            "sendproductfavorite/delete",  // 29
            "getiabproducts",      // 30
            "myketpay",            // 31
            "myketpay",            // 32
    };

    private ApiTaskListener listener;

    public ApiTask(Context context, Map<String, String> params, int index, ApiTaskListener listener, View progress) {
        super(context, params, index, progress);
        this.listener = listener;
    }

    public ApiTask(Context context, Map<String, String> params, int index, ApiTaskListener listener, boolean progress) {
        super(context, params, index, progress);
        this.listener = listener;
    }

    @Override
    public final String getProgressMessage() {
        return contextRef.get().getString(R.string.toast_please_wait);
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        hideProgress();
        if (error instanceof NoConnectionError) {
            showNoInternet();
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
                    if (!msg.isEmpty())
                        BetterActivity.showToast(contextRef.get(), msg, BetterActivity.ToastType.INFO);
                }

                // The logout happens whenever the key is present, even when status is true.
                if (jObj.has("needlogin")) {
                    ProfileHelper.logout(contextRef.get());
                }

                // get status
                status = jObj.getBoolean("status");

                // A missing or non-boolean status throws JSONException, which is handled as a
                // network error with retry allowed; a false status calls the listener directly
                // with canRetry false, so no fallback toast is shown.
                if (status) {
                    listener.onResponse(index, jObj);

                } else
                    listener.handleNetworkError(index, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showNetworkError();
        } catch (Exception e) {
            // Any other exception, such as a reply that is not a String or one thrown by a
            // listener, is only logged and the listener hears nothing.
            e.printStackTrace();
        }
    }

    @Override
    protected final void showNetworkError() {
        // A true return from the listener suppresses the base warning toast; canRetry is true here
        // because the request itself failed or was unreadable.
        if (!listener.handleNetworkError(index, true))
            super.showNetworkError();
    }

    @Override
    protected final void showNoInternet() {
        if (!listener.handleNoInternet(index))
            super.showNoInternet();
    }

    /**
     * ttlMinutes is the cache lifetime in minutes; with cache false any cached reply under the
     * same key is removed before the request is queued.
     */
    public final void request(String tag, boolean cache, int ttlMinutes) {
        showProgress();
        ApiRequestManager.getApiInstance(contextRef.get()).requestApi(ENDPOINTS[index], params, tag, cache, ttlMinutes, this, this);
    }

    //////////////////////////////////////////////////////////////////////

    public interface ApiTaskListener {
        void onResponse(int index, JSONObject jObj);

        boolean handleNetworkError(int index, boolean canRetry);

        boolean handleNoInternet(int index);
    }

}
