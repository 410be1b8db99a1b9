package net.jalvovia;

import net.jalvovia.impl.HttpUrlConnection;

public final class Connector {

    /**
     * Creates a new connection and sets its URL.
     * @param url URL to connect to
     * @return the new connection
     */
    public static Connection connect(String url) {
        // Each call returns a new HttpUrlConnection with only the URL set.
        Connection con = new HttpUrlConnection();
        con.url(url);
        return con;
    }
}
