/*
 * Checks the connection-error page that ConnectionErrorHelper places into a container: which
 * buttons and text it shows for no internet versus a bad answer, that retry calls the given
 * callback, and that hiding removes it. The show helper loads activity_container, adds the page
 * and flushes the fragment transactions so its views can be found at once.
 */
package com.welmenex.irib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorHelperTest {

    private final AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
    /**
     * Counts how often the retry callback passed to showConnectionError has run.
     */
    private final int[] retries = new int[1];

    private View show(boolean noInternet) {
        activity.setContentView(R.layout.activity_container);
        FragmentManager manager = activity.getSupportFragmentManager();
        ConnectionErrorHelper.showConnectionError(manager, () -> retries[0]++, R.id.container, noInternet);
        // Fragment transactions are committed asynchronously; without this flush the retry button
        // would not yet be in the view tree and findViewById would return null.
        manager.executePendingTransactions();
        return activity.findViewById(R.id.connection_error_retry_btn);
    }

    @Test
    public void noInternetOffersSettingsAndRetryThenHides() {
        View retry = show(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_error_wifi_settings_btn).getVisibility());
        assertEquals(activity.getString(R.string.connection_error_no_internet),
                ((TextView) activity.findViewById(R.id.connection_error_desc)).getText().toString());
        retry.performClick();
        assertEquals(1, retries[0]);

        // Hiding also goes through a transaction, so it is flushed before checking that the
        // fragment tagged connErrorFragment and its retry button are gone.
        ConnectionErrorHelper.hideConnectionError(activity.getSupportFragmentManager());
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("connErrorFragment"));
        assertNull(activity.findViewById(R.id.connection_error_retry_btn));
    }

    @Test
    public void aBadAnswerOffersOnlyRetry() {
        assertNotNull(show(false));
        // For a bad answer both settings buttons are gone, leaving the description and the retry
        // button.
        assertEquals(View.GONE, activity.findViewById(R.id.connection_error_wifi_settings_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connection_error_data_settings_btn).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.connection_error_desc)).getText().length() > 0);
    }
}
