package com.melletix.k9.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content of a part: either a leaf body with data or a multipart holding further parts.
 */
public interface Body {
    /**
     * The decoded content.
     */
    InputStream getInputStream() throws MessagingException;

    /**
     * Writes the content in its transfer encoding, as it appears in a message.
     */
    void writeTo(OutputStream out) throws IOException, MessagingException;
}
