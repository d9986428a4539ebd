/*
 * Holds a text as its UTF-8 bytes, passed to BinaryBody with the encoding name "quoted-printable",
 * and keeps the original string for getText.
 */
package com.melletix.k9.mail.internet;

import java.nio.charset.StandardCharsets;

/**
 * Text content, sent as UTF-8 in quoted-printable.
 */
public class TextBody extends BinaryBody {
    private final String text;

    public TextBody(String text) {
        super(text.getBytes(StandardCharsets.UTF_8), "quoted-printable");
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
