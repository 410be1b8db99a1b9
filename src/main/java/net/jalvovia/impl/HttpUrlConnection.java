/*
 * Forwards each builder call to a jsoup connection and returns itself for chaining. newRequest
 * gives a new wrapper around a request from the same jsoup session, so requests share that
 * session's settings and cookies. get() parses the page with the project's Parser. It also
 * rethrows jsoup's status and MIME errors as this package's own exception types, keeping the
 * message, the status code or MIME type, and the URL.
 */
package net.jalvovia.impl;

import java.io.IOException;
import java.util.Collection;

import net.jalvovia.Connection;
import net.jalvovia.HttpStatusException;
import net.jalvovia.UnsupportedMimeTypeException;
import net.jalvovia.parser.Parser;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * A Connection that hands each call on to a jsoup connection.
 */
public final class HttpUrlConnection implements Connection {

    private org.jsoup.Connection con = Jsoup.newSession();

    @Override
    public Connection newRequest() {
        HttpUrlConnection request = new HttpUrlConnection();
        // The new wrapper's own fresh session is replaced by a request from this one.
        request.con = con.newRequest();
        return request;
    }

    @Override
    public Connection method(Method method) {
        // The method is mapped by enum name; a name jsoup lacks makes valueOf throw
        // IllegalArgumentException.
        con.method(org.jsoup.Connection.Method.valueOf(method.name()));
        return this;
    }

    @Override
    public Connection url(String url) {
        con.url(url);
        return this;
    }

    @Override
    public Connection header(String name, String value) {
        con.header(name, value);
        return this;
    }

    @Override
    public Connection data(Collection<KeyVal> data) {
        for (KeyVal keyVal : data) {
            // Entries with a stream are sent as an upload part, with the value used as its file
            // name.
            if (keyVal.hasInputStream())
                con.data(keyVal.key(), keyVal.value(), keyVal.inputStream());
            else
                con.data(keyVal.key(), keyVal.value());
        }
        return this;
    }

    @Override
    public Connection referrer(String referrer) {
        con.referrer(referrer);
        return this;
    }

    @Override
    public Document get() throws IOException {
        try {
            return con.parser(new Parser()).get();
        } catch (org.jsoup.HttpStatusException e) {
            // Only these two jsoup exceptions are translated; any other IOException passes through
            // unchanged.
            throw new HttpStatusException(e.getMessage(), e.getStatusCode(), e.getUrl());
        } catch (org.jsoup.UnsupportedMimeTypeException e) {
            throw new UnsupportedMimeTypeException(e.getMessage(), e.getMimeType(), e.getUrl());
        }
    }
}
