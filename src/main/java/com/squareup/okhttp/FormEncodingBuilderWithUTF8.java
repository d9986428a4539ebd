/*
 * Joins the added pairs as name=value with '&' between them and wraps the result in a request
 * body.
 */
package com.squareup.okhttp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds an application/x-www-form-urlencoded body whose names and values are percent-encoded
 * as UTF-8 and whose content type names that charset.
 */
public class FormEncodingBuilderWithUTF8 {

    private static final MediaType CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");

    private final StringBuilder content = new StringBuilder();

    public FormEncodingBuilderWithUTF8 add(String name, String value) {
        if (content.length() > 0) {
            content.append('&');
        }
        content.append(encode(name)).append('=').append(encode(value));
        return this;
    }

    public RequestBody build() {
        return RequestBody.create(CONTENT_TYPE, content.toString());
    }

    private static String encode(String s) {
        try {
            // URLEncoder writes a space as '+' and non-ASCII characters as percent-encoded UTF-8
            // bytes; for example, add("q", "a b") gives "q=a+b".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this catch cannot be reached.
            throw new AssertionError(e);
        }
    }
}
