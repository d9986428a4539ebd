package com.melletix.k9.activity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Quoted HTML of a message that the user's own text is inserted into: at the start of the quote's
 * body or at its end.
 */
public class InsertableHtmlContent {
    private static final Pattern BODY_START = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY_END = Pattern.compile("</body>", Pattern.CASE_INSENSITIVE);

    public enum InsertionLocation {
        BEFORE_QUOTE, AFTER_QUOTE
    }

    private final StringBuilder quotedContent = new StringBuilder();
    private String userContent = "";
    private InsertionLocation insertionLocation = InsertionLocation.BEFORE_QUOTE;

    /**
     * Appends to the quoted content.
     */
    public void insertContent(String content) {
        quotedContent.append(content);
    }

    public void setUserContent(String userContent) {
        this.userContent = userContent == null ? "" : userContent;
    }

    public void setInsertionLocation(InsertionLocation insertionLocation) {
        this.insertionLocation = insertionLocation;
    }

    /**
     * The quoted content with the user content inserted, e.g. for BEFORE_QUOTE right after the
     * quote's &lt;body&gt; tag (or at its very start without one).
     */
    @Override
    public String toString() {
        String quote = quotedContent.toString();
        int position;
        if (insertionLocation == InsertionLocation.BEFORE_QUOTE) {
            Matcher start = BODY_START.matcher(quote);
            position = start.find() ? start.end() : 0;
        } else {
            Matcher end = BODY_END.matcher(quote);
            position = end.find() ? end.start() : quote.length();
        }
        return quote.substring(0, position) + userContent + quote.substring(position);
    }
}
