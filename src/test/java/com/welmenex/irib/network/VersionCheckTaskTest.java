/*
 * Tests VersionCheckTask, which compares the version number sent by the server with the installed
 * one and tells a listener whether an update exists. The Recorder turns each callback into a short
 * token so a whole answer can be compared as one string, and answer clears it, feeds one response
 * to onResponse and returns what was heard. The last constructor flag makes the check silent, so
 * only a found update reaches the listener.
 */
package com.welmenex.irib.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes what the listener hears: U for an update, F(false)/F(true) for a finished check. */
    static final class Recorder implements VersionCheckTask.VersionCheckListener {
        /**
         * Shared across calls; answer empties it before each response so that results from earlier
         * calls don't pile up.
         */
        final StringBuilder heard = new StringBuilder();

        @Override
        public void onUpdateCheckFinished(boolean hadError) {
            heard.append("F(").append(hadError).append(") ");
        }

        @Override
        public void onUpdateAvailable() {
            heard.append("U ");
        }
    }

    private static String answer(VersionCheckTask task, Recorder recorder, Object response) {
        recorder.heard.setLength(0);
        task.onResponse(response);
        return recorder.heard.toString().trim();
    }

    @Test
    public void onlyAGreaterNumberIsAnUpdate() {
        Recorder recorder = new Recorder();
        // 667 is the installed version that every server answer below is compared with.
        VersionCheckTask task = new VersionCheckTask(context, 667, recorder, false);
        // Only a strictly greater integer reports an update; an equal or smaller one finishes
        // without error.
        assertEquals("U", answer(task, recorder, "668"));
        assertEquals("F(false)", answer(task, recorder, "667"));
        assertEquals("F(false)", answer(task, recorder, "600"));
        // A string that does not parse as an integer, or a null response, ends the check with an
        // error.
        assertEquals("F(true)", answer(task, recorder, "6.6.8"));
        assertEquals("F(true)", answer(task, recorder, null));

        recorder.heard.setLength(0);
        // A server error also finishes with an error, while NoConnectionError shows a toast, the
        // one toast counted in this test.
        task.onErrorResponse(new ServerError());
        assertEquals("F(true)", recorder.heard.toString().trim());
        task.onErrorResponse(new NoConnectionError());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void silentCheckReportsOnlyAnUpdate() {
        Recorder recorder = new Recorder();
        VersionCheckTask task = new VersionCheckTask(context, 667, recorder, true);
        // In silent mode an equal version, an unparsable one and both error kinds produce no
        // callback and no toast.
        assertEquals("", answer(task, recorder, "667"));
        assertEquals("", answer(task, recorder, "new"));
        task.onErrorResponse(new ServerError());
        task.onErrorResponse(new NoConnectionError());
        assertEquals("", recorder.heard.toString());
        assertEquals(0, ShadowToast.shownToastCount());
        // A greater version is still reported when the check is silent.
        assertEquals("U", answer(task, recorder, "700"));
    }
}
