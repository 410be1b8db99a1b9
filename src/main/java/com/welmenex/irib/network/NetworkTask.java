/*
 * Shared base for the app's network tasks: holds the request parameters, an endpoint index and
 * weak references to the context and an optional progress view, and offers toasts for network
 * failures. Subclasses call showProgress before queuing a request and hideProgress when the
 * response or error arrives, and override getProgressMessage for the dialog text.
 */
package com.welmenex.irib.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class NetworkTask {
    public int index;
    public Map<String, String> params;
    /**
     * Weak, so a pending request does not keep the context reachable; get may return null once it
     * is collected.
     */
    public WeakReference<Context> contextRef;
    private WeakReference<View> progressView;
    private ProgressDialog progressDialog;
    private boolean showProgressDialog;

    public NetworkTask(Context context, Map<String, String> params, int index, View progress) {
        // A progress view replaces the dialog: the dialog flag is forced to false.
        this(context, params, index, false);
        this.progressView = new WeakReference<>(progress);
    }

    public NetworkTask(Context context, Map<String, String> params, int index, boolean progress) {
        this.contextRef = new WeakReference<>(context);
        this.params = params;
        this.index = index;
        this.showProgressDialog = progress;
    }

    /**
     * Cancels queued requests with the given tag on the queue of the RequestManager singleton; a
     * null tag throws.
     */
    public static void cancelAll(Context context, String tag) {
        RequestManager manager = RequestManager.getNoCacheInstance(context);
        RequestQueue queue = manager.getQueue(true);
        if (queue != null) {
            if (tag != null)
                queue.cancelAll(tag);
            else
                throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
    }

    public String getProgressMessage() {
        return "message";
    }

    protected void showNetworkError() {
        BetterActivity.showToast(contextRef.get(), R.string.network_null_response, Toast.LENGTH_LONG, BetterActivity.ToastType.WARNING);
    }

    protected void showNoInternet() {
        BetterActivity.showToast(contextRef.get(), R.string.toast_no_internet, Toast.LENGTH_SHORT, BetterActivity.ToastType.WARNING);
    }

    public final void showProgress() {
        // progress dialog
        if (showProgressDialog) {
            // The dialog cannot be cancelled by the user, so it stays until hideProgress dismisses
            // it.
            progressDialog = new ProgressDialog(contextRef.get(), R.style.ProgressDialogTheme);
            progressDialog.setMessage(getProgressMessage());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // progress view
        if (progressView != null)
            progressView.get().setVisibility(View.VISIBLE);
    }

    public final void hideProgress() {
        // progress dialog
        if (showProgressDialog)
            try {
                // progressDialog is null if showProgress was never called, and dismiss can fail
                // once the window is gone; both cases are logged and ignored.
                progressDialog.dismiss();
            } catch (Exception e) {
                // apparently the dialog has already been dismissed somewhere else
                e.printStackTrace();
            }

        // progress view
        if (progressView != null && progressView.get() != null)
            progressView.get().setVisibility(View.GONE);
    }
}
