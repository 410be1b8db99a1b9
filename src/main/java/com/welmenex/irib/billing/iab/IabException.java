/*
 * Checked exception, with or without a message.
 */
package com.welmenex.irib.billing.iab;

public final class IabException extends Exception {
    public IabException(final String s) {
        super(s);
    }

    public IabException() {
    }
}
