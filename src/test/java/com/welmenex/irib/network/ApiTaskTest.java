/*
 * Exercises ApiTask, which sends a map of parameters and routes each answer to an ApiTaskListener,
 * together with the error path of ProfileTask. One test makes a live request and waits through
 * Await until the Recorder hears something. The others call onResponse and onErrorResponse
 * directly with raw strings or Volley errors, then read the Recorder's fields and the latest
 * Robolectric toast.
 */
package com.welmenex.irib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.welmenex.irib.Await;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Saramad.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {

    /**
     * The Robolectric application context, shared by every task built here; its "user" shared
     * preferences hold the login that the needlogin test expects to be cleared.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what the task hands to its listener. */
    static final class Recorder implements ApiTask.ApiTaskListener {
        /**
         * Stays null until onResponse runs, so a non-null value proves a success reached the
         * listener.
         */
        JSONObject response;
        /**
         * Boxed so that null means handleNetworkError was never called, which is distinct from a
         * call with false or true.
         */
        Boolean errorHadConnection;
        boolean noInternet;
        /**
         * Returned from both error callbacks; the tests show that false lets the task raise its
         * own toast and true suppresses it.
         */
        boolean handles;

        @Override
        public void onResponse(int index, JSONObject jObj) {
            response = jObj;
        }

        @Override
        public boolean handleNetworkError(int index, boolean hasConnection) {
            errorHadConnection = hasConnection;
            return handles;
        }

        @Override
        public boolean handleNoInternet(int index) {
            noInternet = true;
            return handles;
        }
    }

    private static String toastText() {
        // Reads the text of the most recent toast from the toast_text view of its custom layout;
        // if no toast has been shown, getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void requestLoadsTheProviderFromTheServer() throws Exception {
        Recorder recorder = new Recorder();
        Map<String, String> params = new HashMap<>();
        params.put("id", "43629");
        new ApiTask(context, ProfileHelper.addAuthParams(context, params), 5, recorder, false)
                .request("ApiTaskTest", false, 0);
        // The request runs asynchronously, so the wait ends on whichever callback fires first; if
        // an error arrives instead of a success, the assertion below fails on a null response.
        Await.until(() -> recorder.response != null || recorder.errorHadConnection != null || recorder.noInternet);
        assertEquals(43629, recorder.response.getJSONObject("provider").getInt("id"));
    }

    @Test
    public void statusAndMessageDecideWhatTheListenerHears() {
        Recorder recorder = new Recorder();
        ApiTask task = new ApiTask(context, new HashMap<>(), 2, recorder, false);

        // A false status counts as an error without connection trouble: handleNetworkError gets
        // false, onResponse is not called and the server's msg becomes the toast.
        task.onResponse("{\"status\":false,\"msg\":\"Unknown product\"}");
        assertEquals(Boolean.FALSE, recorder.errorHadConnection);
        assertNull(recorder.response);
        assertEquals("Unknown product", toastText());

        ShadowToast.reset();
        // A true status reaches the listener, and an empty msg raises no toast.
        task.onResponse("{\"status\":true,\"msg\":\"\"}");
        assertTrue(recorder.response.optBoolean("status"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void needLoginLogsOutBeforeTheListenerIsCalled() {
        // Stores user id 7 with a token, so the needlogin answer has a login to remove; commit
        // writes it synchronously before the task runs.
        context.getSharedPreferences("user", 0).edit().putString("id", "7").putString("token", "t").commit();
        Recorder recorder = new Recorder();
        new ApiTask(context, new HashMap<>(), 27, recorder, false)
                .onResponse("{\"status\":false,\"needlogin\":true}");
        assertFalse(ProfileHelper.isLoggedIn(context));
        assertEquals(Boolean.FALSE, recorder.errorHadConnection);
    }

    @Test
    public void errorsGoToTheListenerFirstAndToastOnlyWhenUnhandled() {
        Recorder recorder = new Recorder();
        ApiTask task = new ApiTask(context, new HashMap<>(), 1, recorder, false);

        // With handles still false, NoConnectionError calls handleNoInternet and the task then
        // shows its own no-internet toast.
        task.onErrorResponse(new NoConnectionError());
        assertTrue(recorder.noInternet);
        assertEquals(context.getString(R.string.toast_no_internet), toastText());

        // TimeoutError counts as a failure with a connection: handleNetworkError gets true and the
        // null-response toast appears.
        task.onErrorResponse(new TimeoutError());
        assertEquals(Boolean.TRUE, recorder.errorHadConnection);
        assertEquals(context.getString(R.string.network_null_response), toastText());

        ShadowToast.reset();
        // From here the listener claims every error, and errorHadConnection is reset so the next
        // assertion sees only the new call.
        recorder.handles = true;
        recorder.errorHadConnection = null;
        // A body that is not JSON is reported as a network error with a connection, and because
        // the listener handles it no toast follows.
        task.onResponse("not json");
        assertEquals(Boolean.TRUE, recorder.errorHadConnection);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aProfileActionWithoutConnectionTellsItsListener() {
        boolean[] failed = new boolean[1];
        // The assignment inside the return both records the call and answers true, yet the
        // no-internet toast is still shown for ProfileTask.
        new ProfileTask(context, new HashMap<>(), 2, new ProfileTask.ProfileTaskListener() {
            public void onSuccess(int index, JSONObject jObj) { }
            public boolean handleFailure(int index) { return failed[0] = true; }
            public void onLoginRequired() { }
        }).onErrorResponse(new NoConnectionError());
        assertTrue(failed[0]);
        assertEquals(context.getString(R.string.toast_no_internet), toastText());
    }
}
