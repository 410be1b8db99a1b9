package net.jalvovia.parser;

import org.jsoup.parser.HtmlTreeBuilder;

/**
 * The HTML parser a connection parses its page with: jsoup's HTML parser.
 */
public final class Parser extends org.jsoup.parser.Parser {

    public Parser() {
        // Each Parser gets its own tree builder, and get() makes a new Parser for every page.
        super(new HtmlTreeBuilder());
    }
}
