package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A part of a multipart with its own MIME headers.
 */
public class MimeBodyPart extends BodyPart {
    private final MimeHeader header = new MimeHeader();
    private Body body;

    public MimeBodyPart() {
    }

    /**
     * A part with the given content and type. Text content gets charset=utf-8.
     */
    public MimeBodyPart(Body body, String mimeType) throws MessagingException {
        if (mimeType != null) {
            setHeader("Content-Type", body instanceof TextBody ? mimeType + "; charset=utf-8" : mimeType);
        }
        setBody(body);
    }

    @Override
    public void addHeader(String name, String value) {
        header.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) {
        header.setHeader(name, value);
    }

    @Override
    public String[] getHeader(String name) {
        return header.getHeader(name);
    }

    @Override
    public void removeHeader(String name) {
        header.removeHeader(name);
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void setBody(Body body) throws MessagingException {
        this.body = body;
        MimeMessage.describeBody(this, body);
    }

    @Override
    public String getContentType() {
        String contentType = header.getFirstHeader("Content-Type");
        return contentType == null ? "text/plain" : contentType;
    }

    @Override
    public String getDisposition() {
        return header.getFirstHeader("Content-Disposition");
    }

    @Override
    public String getMimeType() {
        return MimeUtility.getHeaderParameter(getContentType(), null).toLowerCase();
    }

    @Override
    public boolean isMimeType(String mimeType) {
        return getMimeType().equalsIgnoreCase(mimeType);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        header.writeTo(out);
        out.write('\r');
        out.write('\n');
        if (body != null) {
            body.writeTo(out);
        }
    }
}
