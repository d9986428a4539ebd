/*
 * Escapes a byte stream for use inside a JSON string literal, looking at each byte on its own.
 * Multi-byte UTF-8 sequences pass through unchanged because all their bytes are 0x80 or above.
 * Quote, backslash and bytes below 0x20 become escapes. The bulk write sends every byte through
 * the single-byte write.
 */
package com.meltarix.portal.k9ui.restmail;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes UTF-8 text into a JSON string that the caller opened and closes: quotes, backslashes and
 * control characters are escaped, all other bytes pass through.
 */
public class JsonStringOutputStream extends FilterOutputStream {

    private static final byte[] HEX = "0123456789abcdef".getBytes();

    public JsonStringOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // Masking to 0..255 makes a negative byte from the array write compare as unsigned.
        int c = b & 0xff;
        switch (c) {
            case '"':
                out.write('\\');
                out.write('"');
                break;
            case '\\':
                out.write('\\');
                out.write('\\');
                break;
            case '\n':
                out.write('\\');
                out.write('n');
                break;
            case '\r':
                out.write('\\');
                out.write('r');
                break;
            case '\t':
                out.write('\\');
                out.write('t');
                break;
            default:
                if (c < 0x20) {
                    out.write(new byte[] { '\\', 'u', '0', '0', HEX[c >> 4], HEX[c & 0xf] });
                } else {
                    out.write(c);
                }
                break;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }
}
