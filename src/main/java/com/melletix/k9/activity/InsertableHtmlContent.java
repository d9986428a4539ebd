package com.melletix.k9.activity;

/**
 * Quoted HTML of a message (the quote header and the blockquote around the quoted body) that the
 * user's own text is put before or after.
 */
public class InsertableHtmlContent {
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
     * The quoted content with the user content before it (BEFORE_QUOTE) or after it, outside the
     * blockquote (the quoted body in it may be a whole document with a &lt;body&gt; tag of its own).
     */
    @Override
    public String toString() {
        String quote = quotedContent.toString();
        return insertionLocation == InsertionLocation.BEFORE_QUOTE ? userContent + quote : quote + userContent;
    }
}
