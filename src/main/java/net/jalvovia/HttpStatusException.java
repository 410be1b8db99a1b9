/*
 * An IOException that also records an HTTP status code and URL, both appended to the message by
 * toString.
 */
package net.jalvovia;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    private String url;
    private int statusCode;

    public HttpStatusException(String message, int statusCode, String url) {
        super(message);
        this.statusCode = statusCode;
        this.url = url;
    }

    @Override
    public final String toString() {
        return super.toString() + ". Status=" + statusCode + ", URL=" + url;
    }
}
