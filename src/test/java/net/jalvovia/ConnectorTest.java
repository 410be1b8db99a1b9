/*
 * Checks that Connector.connect(url).get() parses an HTML page into a jsoup Document. It also
 * checks that a 404 reply and a PNG reply throw this package's HttpStatusException and
 * UnsupportedMimeTypeException, whose toString ends with the status and URL or contains the MIME
 * type.
 */
package net.jalvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jsoup.nodes.Document;
import org.junit.Test;

/**
 * Connector against the stand-in server's pages.
 */
public class ConnectorTest {

    @Test
    public void getFetchesAndParsesThePage() throws Exception {
        Document page = Connector.connect("http://help.example/faq.php?lang=en").get();
        assertEquals("Help", page.title());
        assertEquals("en", page.select("html").attr("lang"));
    }

    @Test
    public void failuresComeAsTheLibrarysOwnExceptions() throws Exception {
        try {
            Connector.connect("http://help.example/missing").get();
            fail();
        } catch (HttpStatusException e) {
            assertTrue(e.toString().endsWith("Status=404, URL=http://help.example/missing"));
        }
        try {
            Connector.connect("http://help.example/logo.png").get();
            fail();
        } catch (UnsupportedMimeTypeException e) {
            assertTrue(e.toString().contains("Mimetype=image/png"));
        }
    }
}
