/*
 * An IOException that also records a MIME type and URL; toString appends them as ". Mimetype=…,
 * URL=…" after the message.
 */
package net.jalvovia;

import java.io.IOException;

public final class UnsupportedMimeTypeException extends IOException {
    private String mimeType;
    private String url;

    public UnsupportedMimeTypeException(String message, String mimeType, String url) {
        super(message);
        this.mimeType = mimeType;
        this.url = url;
    }

    @Override
    public final String toString() {
        return super.toString() + ". Mimetype=" + mimeType + ", URL=" + url;
    }
}
