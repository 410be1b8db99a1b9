/*
 * Adds and removes the connection error panel under the fixed tag connErrorFragment, so
 * hideConnectionError finds whatever showConnectionError placed. show replaces the container's
 * content, and hide detaches the retry listener before removing the fragment.
 */
package com.welmenex.irib.network;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Helper class for showing/hiding connection error pop-up.
 */
public final class ConnectionErrorHelper {

    public static void hideConnectionError(FragmentManager manager) {
        try {
            // When no panel is present this returns null and the field access below throws, which
            // the catch absorbs; a commit after the state is saved also throws and is absorbed.
            ConnectionErrorFragment fragment = (ConnectionErrorFragment) manager.findFragmentByTag("connErrorFragment");

            // remove the listener
            fragment.listener = null;

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            // apparently the error dialog has already been dismissed
        }
    }

    public static void showConnectionError(FragmentManager manager, RetryListener listener,
                                           int containerViewId, boolean noInternet) {
        // After the activity state is saved no panel is added at all, and the call is silently
        // dropped.
        if (!manager.isStateSaved()) {
            try {
                // set things up
                ConnectionErrorFragment fragment = new ConnectionErrorFragment();
                fragment.listener = listener;
                fragment.noInternet = noInternet;

                // prepare dialog
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(containerViewId, fragment, "connErrorFragment");
                transaction.commitAllowingStateLoss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
