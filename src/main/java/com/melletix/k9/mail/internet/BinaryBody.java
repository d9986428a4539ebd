package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoded content held in memory. It is written in the transfer encoding it was created with,
 * so a parsed part is written back the way its Content-Transfer-Encoding header says.
 */
public class BinaryBody implements Body {
    private final byte[] data;
    private final String transferEncoding;

    /**
     * @param transferEncoding "base64", "quoted-printable" or anything else for no encoding
     */
    public BinaryBody(byte[] data, String transferEncoding) {
        this.data = data;
        this.transferEncoding = transferEncoding == null ? "7bit" : transferEncoding.trim().toLowerCase();
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public byte[] getData() {
        return data;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(MimeUtility.encode(data, transferEncoding));
    }
}
