package com.welmenex.irib;

import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application as Robolectric runs it (it takes "Test" + the manifest's application class when
 * that exists in the test sources): App, with a fresh Glide for each test and no background load
 * of one test left running into the next.
 *
 * Glide keeps its engine in statics, which outlive a test in Robolectric's shared sandbox, while
 * Robolectric empties the main looper after each test. A picture whose load had finished on
 * Glide's thread but whose answer still waited in the main looper when a test ended was never
 * handed over: its job stayed in the engine for good, and every later load of the same picture at
 * the same size joined that job and never came.
 *
 * A test ends with its screens still open, so nothing cancels their AsyncTask loads as leaving a
 * screen would. A programme schedule still loading when a test ended answered in the next one: that
 * screen closed the database kept in statics while the next test's load was writing in it, the load
 * failed with its transaction open, and the file, locked for good, failed the next open with
 * SQLITE_BUSY.
 */
public class TestApp extends App implements TestLifecycleApplication {

    /**
     * This runs before each test method.
     */
    @Override
    public void beforeTest(Method method) {
        // The last test's Glide is left to that test's screens; new requests get a new one.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        // The retriever keeps its application RequestManager, which holds the old Glide. Clearing
        // it makes the next request build one on the new Glide.
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
        // The platform's Apache https factory (the ad fetch) keeps the default SSL factory that it
        // first finds, for good: it is made here, before a test makes that default trust nobody.
        SSLSocketFactory.getSocketFactory();
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // AsyncTask runs its loads one after another: once this one has run, every earlier one has
        // ended, and the answers they posted go with the main looper, which is emptied before the
        // next test.
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        try {
            // A load still running after 20 s fails this test instead of running on into the next
            // one.
            if (!ended.await(20, TimeUnit.SECONDS))
                throw new AssertionError("background loads still running 20 s after the test");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
