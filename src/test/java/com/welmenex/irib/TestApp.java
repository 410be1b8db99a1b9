package com.welmenex.irib;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.lang.reflect.Method;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application as Robolectric runs it (it takes "Test" + the manifest's application class when
 * that exists in the test sources): App, with a fresh Glide for each test.
 *
 * Glide keeps its engine in statics, which outlive a test in Robolectric's shared sandbox, while
 * Robolectric empties the main looper after each test. A picture whose load had finished on
 * Glide's thread but whose answer still waited in the main looper when a test ended was never
 * handed over: its job stayed in the engine for good, and every later load of the same picture at
 * the same size joined that job and never came.
 */
public class TestApp extends App implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        // The last test's Glide is left to that test's screens; new requests get a new one.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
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
    }
}
