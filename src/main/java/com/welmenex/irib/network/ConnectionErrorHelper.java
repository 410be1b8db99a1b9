package com.welmenex.irib.network;

import android.support.v4.app.n;
import android.support.v4.app.t;

/**
 * Helper class for showing/hiding connection error pop-up.
 */
public final class ConnectionErrorHelper {

    public static void hideConnectionError(n manager) {
        try {
            // Throws if no fragment has this tag, which the catch treats as already dismissed.
            ConnectionErrorFragment fragment = (ConnectionErrorFragment) manager.a("connErrorFragment");

            // remove the listener
            fragment.listener = null;

            t transaction = manager.a();
            transaction.a(fragment);
            transaction.b();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            // apparently the error dialog has already been dismissed
        }
    }

    public static void showConnectionError(n manager, RetryListener listener,
                                           int containerViewId, boolean noInternet) {
        // Skipped when the manager reports true, so nothing is committed in that state.
        if (!manager.f()) {
            try {
                // set things up
                ConnectionErrorFragment fragment = new ConnectionErrorFragment();
                fragment.listener = listener;
                fragment.noInternet = noInternet;

                // prepare dialog
                t transaction = manager.a();
                // Replaces whatever is in the container and uses the same tag that
                // hideConnectionError looks up.
                transaction.b(containerViewId, fragment, "connErrorFragment");
                transaction.c();

            } catch (Exception ignored2) {
                ignored2.printStackTrace();
            }
        }
    }
}
