/*
 * Shows one page in a WebView, loading the "url" argument once the view is built. PageClient keeps
 * links to the allowed hosts inside the view and hands other links to an external app. It also
 * drives the progress bar through its finished and redirecting flags. On failure it swaps in a
 * local error page with a message and a retry button. The retry button calls reload, which hides
 * those error views and loads the stored URL again.
 */
package com.welmenex.irib.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterFragment;

import java.util.Locale;

/**
 * Almost generic Web fragment.
 */

public final class WebFragment extends BetterFragment implements Button.OnClickListener {

    private WebView webView;
    private ProgressBar progressBar;
    private TextView errorView;
    private Button retryButton;
    private String url;
    PageUrlListener listener;
    private boolean clearCache = false;

    @Override
    public final void onClick(View view) {
        reload();
    }

    public final class PageClient extends WebViewClient {

        //not used by this client
        final int timeout = 20000;
        //whether the last load completed, and whether a redirect is being followed
        boolean finished = true;
        boolean redirecting = false;

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A load started before the previous page finished leaves finished false here and only
            // clears redirecting, so the progress bar stays shown. For example: A starts (finished
            // false), a link to B arrives (redirecting true), A finishes (redirecting cleared, bar
            // kept), then B finishes (finished true, bar hidden).
            if (!redirecting) {
                finished = true;
            }
            if (finished && !redirecting) {
                progressBar.setVisibility(View.GONE);
            } else {
                redirecting = false;
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            finished = false;
            progressBar.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.showAddress(url);
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The error page replaces the failed content, but the stored url is untouched, so
            // retry reloads the original address.
            view.loadUrl("file:///android_asset/errorpage.html");
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            // Refused connections and failed host lookups share one message, timeouts get their
            // own, and every other code gets the general one.
            switch (errorCode) {
                case WebViewClient.ERROR_CONNECT://connection refused
                case WebViewClient.ERROR_HOST_LOOKUP://host lookup
                    errorView.setText(R.string.web_connection_error);
                    break;
                case WebViewClient.ERROR_TIMEOUT:
                    errorView.setText(R.string.web_timeout_error);
                    break;
                default:
                    errorView.setText(R.string.web_general_error);
                    break;
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both branches return true, so the WebView never navigates by itself. Allowed URLs
            // are loaded explicitly, and others go to whatever app handles ACTION_VIEW; a missing
            // handler is only logged.
            if (isAllowedHost(url)) {
                if (!finished) redirecting = true;
                finished = false;
                view.loadUrl(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        private boolean isAllowedHost(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Only http or https URLs with a host pass, and both parts are lowercased so the
            // comparison ignores case.
            if (scheme == null || host == null) return false;
            scheme = scheme.toLowerCase(Locale.US);
            if (!scheme.equals("http") && !scheme.equals("https")) return false;
            host = host.toLowerCase(Locale.US);
            return isDomainOrSubdomain(host, "media-portal.example") || isDomainOrSubdomain(host, "shaparak.ir");
        }

        private boolean isDomainOrSubdomain(String host, String domain) {
            // The leading dot keeps look-alike hosts out: for domain "d.org", "m.d.org" matches
            // but "xd.org" does not.
            return host.equals(domain) || host.endsWith("." + domain);
        }

    }


    private void reload() {
        errorView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        // With no "url" argument nothing loads and the view stays blank.
        if (url != null) {
            if (clearCache) webView.clearCache(true);
            webView.loadUrl(url);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent) {

        View fragmentView = inflater.inflate(R.layout.fragment_base_web, parent, false);
        webView = (WebView) fragmentView.findViewById(R.id.webView);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.web_progress);
        errorView = (TextView) fragmentView.findViewById(R.id.web_error_message);
        retryButton = (Button) fragmentView.findViewById(R.id.web_retry_btn);

        retryButton.setOnClickListener(this);
        //allowed hosts load inside the WebView, other links open externally
        webView.setWebViewClient(new PageClient());

        //hide the on-screen zoom buttons where supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setDisplayZoomControls exists only from Honeycomb on; pinch zoom still comes from
            // setBuiltInZoomControls below.
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Loads as soon as the view exists, relying on onCreate having already read the URL from
        // the arguments.
        reload();
        return fragmentView;
    }


    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement PageUrlListener leaves listener null, and
            // onPageStarted then skips address updates.
            listener = (PageUrlListener) activity;
        } catch (ClassCastException ignored){
            //can't communicate with parent!
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // WebActivity supplies its launching intent's extras as these arguments, so this is
            // that intent's "url" extra.
            this.url = args.getString("url");
        }

    }
}
