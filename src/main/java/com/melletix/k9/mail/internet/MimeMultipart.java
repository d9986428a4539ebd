/*
 * Holds the child parts of a multipart body and writes them between boundary delimiter lines.
 * MimeMessage's parser builds one with the boundary it found, while a new multipart gets a random
 * boundary.
 */
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/* body. Parts are separated by a boundary that must not occur in them.
 */
public class MimeMultipart extends Multipart {
    /**
     * Fixed for the life of the object, so getContentType and writeTo always use the same
     * boundary.
     */
    private final String boundary;
    private String subType;

    /**
     * A multipart/mixed with a fresh boundary.
     */
    public MimeMultipart() {
        // A UUID without dashes makes it unlikely that the boundary occurs in part content.
        this("mixed", "----=_Part_" + UUID.randomUUID().toString().replace("-", ""));
    }

    public MimeMultipart(String subType, String boundary) {
        this.subType = subType;
        this.boundary = boundary;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    @Override
    public String getContentType() {
        // The boundary is quoted, e.g. "multipart/mixed; boundary=\"abc\"".
        return "multipart/" + subType + "; boundary=\"" + boundary + "\"";
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        throw new MessagingException("A multipart has no stream of its own");
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        // Each part gets a "--boundary" line before it and a CRLF after it, which the parser
        // treats as part of the next delimiter; with no parts, only the closing line is written.
        for (BodyPart part : parts) {
            out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
            part.writeTo(out);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    }
}
