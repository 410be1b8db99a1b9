/*
 * Declares a chainable HTTP client API whose get() yields a jsoup Document. Connector.connect
 * builds the HttpUrlConnection implementation with its URL already set. Request and Response share
 * the Base accessors for URL, method, headers and cookies.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import net.jalvovia.parser.Parser;
import org.jsoup.nodes.Document;

public interface Connection {
    public Connection newRequest();
    public Connection method(Method method);
    public Connection url(String url);
    public Connection header(String name, String value);
    public Connection data(Collection<KeyVal> data);
    public Connection referrer(String referrer);
    Document get() throws IOException;
    /**
     * The self-type parameter lets setters such as header return Request or Response, so calls
     * chain without casts.
     */
    interface Base<T extends Base> {
        URL url();
        T url(URL url);
        Method requestMethod();
        T method(Method method);
        T header(String name, String value);
        T cookie(String name, String value);
        Map<String, String> cookies();
        Map<String, String> headers();
    }

    interface Request extends Base<Request> {
        Proxy proxy();
        String method();
        int timeout();
        int maxBodySize();
        boolean followRedirects();
        Request reset();
        boolean ignoreHttpErrors();
        boolean ignoreContentType();
        boolean validateSsl();
        Request data(KeyVal keyval);
        Collection<KeyVal> data();
        Request parser(Parser parser);
        Parser parser();
        String postDataCharset();

    }

    interface Response extends Base<Response> {

        Document parse();
    }




    enum Method {
        /**
         * hasBody marks the methods whose request can carry a body: POST, PUT and PATCH.
         */
        GET(false), POST(true), PUT(true), DELETE(false), PATCH(true), HEAD(false), OPTIONS(false), TRACE(false);
        public final boolean hasBody;
        Method(boolean hasBody) {
            this.hasBody = hasBody;
        }
    }

    /**
     * An entry with a key and either a string value or, when hasInputStream is true, an input
     * stream.
     */
    interface KeyVal {
        String key();
        String value();
        InputStream inputStream();
        boolean hasInputStream();
    }
}
