package com.melletix.k9.helper;

import android.text.TextUtils;

/**
 * Turns plain text into HTML.
 */
public final class HtmlConverter {
    private HtmlConverter() {
    }

    /**
     * The text HTML-escaped with its line breaks as &lt;br&gt;, to be placed in an HTML body.
     */
    public static String textToHtmlFragment(String text) {
        if (text == null) {
            return "";
        }
        return TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\n", "<br>\n");
    }
}
