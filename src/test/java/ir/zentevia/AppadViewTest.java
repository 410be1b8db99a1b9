/*
 * Runs ProviderActivity under Robolectric and checks the ad view in its first fragment's view.
 * Once visible, the view has an image, and a tap starts an ACTION_VIEW intent for its target. A
 * target that no activity resolves starts nothing. A refused TLS hostname check leaves the view
 * gone, with none of this test's requests pending. A level 12 user gets no ad view at all.
 */
package ir.zentevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.welmenex.irib.Await;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.mobiletv.Saramad.R;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppadViewTest {

    @Test
    public void theCategoriesListShowsAnAdWhoseTapOpensItsTarget() {
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        View list = activity.getSupportFragmentManager().getFragments().get(0).getView();
        AppadView ad = find(list);
        Await.until(() -> ad.getVisibility() == View.VISIBLE);
        assertNotNull(ad.getDrawable());

        ad.performClick();
        // getNextStartedActivity takes the oldest started intent off the shadow's queue, so the
        // later call sees only what the second click starts.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // an http target opens as it is; an "smsto:number:text" target opens smsto:number with the text
        assertTrue(ad.getAdTarget().startsWith(opened.getDataString()));

        // a target that no installed app opens is dropped
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent no
        // known activity resolves; the click must keep that from reaching the test and queue no
        // intent.
        ad.setAdTarget("geo:0,0");
        ad.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedFetchLeavesNoRequestPending() {
        // the fetch fails: the ad server's name is refused while it is fetched
        SSLSocketFactory https = SSLSocketFactory.getSocketFactory();
        // getSocketFactory gives the library's shared default factory, so this verifier reaches
        // every connection made through it; the finally block installs the browser-compatible
        // verifier afterwards so other tests are not refused.
        AtomicInteger refused = new AtomicInteger();
        https.setHostnameVerifier(new AbstractVerifier() {
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                refused.incrementAndGet();
                throw new SSLException("refused");
            }
        });
        // requests that earlier tests left undelivered stay; this test's own must go
        Set<String> earlier = new HashSet<>(AdCache.getInstance().pendingRequests.keySet());
        try {
            ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
            AppadView ad = find(activity.getSupportFragmentManager().getFragments().get(0).getView());
            // Ends only once the verifier has refused at least once and every pending key was
            // already there before the activity was built, so any request this test added has been
            // removed again.
            Await.until(() -> refused.get() > 0 && earlier.containsAll(AdCache.getInstance().pendingRequests.keySet()));
            assertEquals(View.GONE, ad.getVisibility());
        } finally {
            https.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
    }

    @Test
    public void aHighLevelUserSeesNoAd() {
        // the server's vip account (level 12)
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("id", "2").putInt("level", 12).commit();
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        View list = activity.getSupportFragmentManager().getFragments().get(0).getView();
        // the stub that the ad view would replace is still in place
        assertTrue(list.findViewById(R.id.list_ad_stub) instanceof ViewStub);
        assertNull(find(list));
    }

    /**
     * Depth-first in child order: returns the view itself if it is an AppadView, else the first
     * one below it, else null; a matching child is searched twice, once to test and once to
     * return.
     */
    private static AppadView find(View view) {
        if (view instanceof AppadView)
            return (AppadView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (find(((ViewGroup) view).getChildAt(i)) != null)
                    return find(((ViewGroup) view).getChildAt(i));
        return null;
    }
}
