/*
 * Checks WebActivity opened with a url extra: which links stay in its WebView and which go to
 * other apps, how the address bar colours and marks a page, that recreation keeps a single web
 * fragment, and how load errors swap in an error page with a retry button. JUnit makes a new test
 * object for each test, so the field initialisers give every test its own freshly set-up activity,
 * WebView and client. The tests call the client's callbacks directly and read results back from
 * the WebView's shadow, which records the last loaded URL.
 */
package com.welmenex.irib.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The help page as the provider screen opens it. Robolectric's WebView loads nothing, so the
 * page events are played to the fragment's client the way a WebView sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String HELP = "http://help.example/faq.php?provider=example&lang=fa";

    private final WebActivity activity = Robolectric.buildActivity(WebActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", HELP)).setup().get();
    private final WebView webView = (WebView) activity.findViewById(R.id.webView);
    /**
     * Taken after setup, so this is the client the activity installed on its WebView.
     */
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    @Test
    public void allowedHostsLoadInsideAndOthersGoToAnOutsideApp() {
        // setup already loaded the url extra into the WebView.
        assertEquals(HELP, shadowOf(webView).getLastLoadedUrl());

        // An https address on shaparak.ir is loaded in the WebView itself, and the call still
        // returns true with no outside app started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pay.shaparak.ir/start"));
        assertEquals("https://pay.shaparak.ir/start", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // xshaparak.ir only ends with the allowed name and is not under it, so it goes out like
        // the mailto link, each as an ACTION_VIEW intent with the link as its data.
        for (String outside : new String[]{"http://xshaparak.ir/start", "mailto:help@media-portal.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(outside, intent.getDataString());
        }
        // Outside links never reach the WebView, so its last URL is still the payment page.
        assertEquals("https://pay.shaparak.ir/start", shadowOf(webView).getLastLoadedUrl());

        // a link that no installed app opens is dropped
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRecreatedScreenKeepsOneWebPage() {
        WebActivity again = Robolectric.buildActivity(WebActivity.class, activity.getIntent()).setup().recreate().get();
        // After recreation exactly one fragment may be attached; adding a fresh one on every
        // create would make this count two.
        assertEquals(1, again.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void theAddressShowsItsSchemeAndPathInColour() {
        client.onPageStarted(webView, "https://media-portal.example/help/faq", null);
        TextView address = (TextView) activity.findViewById(R.id.web_address);
        Spanned text = (Spanned) address.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // For an https address the first span colours the scheme opaque green and the second
        // colours the path with the secondary text colour.
        assertEquals(0xFF00FF00, spans[0].getForegroundColor());
        assertEquals("https", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals(activity.getResources().getColor(R.color.secondary_text_trans), spans[1].getForegroundColor());
        assertEquals("/help/faq", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
        // A secure address also gets the lock as its left compound drawable, and the progress bar
        // shows while the page loads.
        assertEquals(R.drawable.lock, shadowOf(address.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_progress).getVisibility());

        client.onPageStarted(webView, HELP, null);
        // The plain http help address carries a single colour span and no lock.
        assertEquals(1, ((Spanned) address.getText()).getSpans(0, HELP.length(), ForegroundColorSpan.class).length);
        assertNull(address.getCompoundDrawables()[0]);
        client.onPageFinished(webView, HELP);
        // Finishing the page hides the progress bar again.
        assertEquals(View.GONE, activity.findViewById(R.id.web_progress).getVisibility());
    }

    @Test
    public void aFailureShowsTheErrorPageWithItsMessageAndRetry() throws Exception {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", HELP);
        // The error loads the bundled error page; opening the asset throws if errorpage.html is
        // absent, which is why the test declares throws Exception.
        assertEquals("file:///android_asset/errorpage.html", shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("errorpage.html").close();
        TextView message = (TextView) activity.findViewById(R.id.web_error_message);
        View retry = activity.findViewById(R.id.web_retry_btn);
        // ERROR_HOST_LOOKUP gives the connection message, and a later ERROR_TIMEOUT replaces it in
        // the same view with the timeout message.
        assertEquals(activity.getString(R.string.web_connection_error), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", HELP);
        assertEquals(activity.getString(R.string.web_timeout_error), message.getText().toString());

        retry.performClick();
        // Retry reloads the address that failed and hides the message and button again.
        assertEquals(HELP, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
    }
}
