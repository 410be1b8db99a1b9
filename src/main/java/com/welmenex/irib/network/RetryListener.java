/*
 * Callback fired when the user taps retry on the connection error panel.
 */
package com.welmenex.irib.network;

public interface RetryListener {
    void onRetry();
}
