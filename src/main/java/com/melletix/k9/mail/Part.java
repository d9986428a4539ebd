package com.melletix.k9.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A piece of a message with headers and a body. The message itself is a part too.
 */
public interface Part {
    void addHeader(String name, String value) throws MessagingException;

    void setHeader(String name, String value) throws MessagingException;

    /**
     * All values of the header, in order, or null when the part has none.
     */
    String[] getHeader(String name) throws MessagingException;

    void removeHeader(String name) throws MessagingException;

    Body getBody();

    void setBody(Body body) throws MessagingException;

    /**
     * The Content-Type header, "text/plain" when missing.
     */
    String getContentType() throws MessagingException;

    /**
     * The Content-Disposition header, or null.
     */
    String getDisposition() throws MessagingException;

    /**
     * The lower case type of the Content-Type header without parameters, e.g. "text/html".
     */
    String getMimeType() throws MessagingException;

    boolean isMimeType(String mimeType) throws MessagingException;

    void writeTo(OutputStream out) throws IOException, MessagingException;
}
