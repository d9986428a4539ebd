package com.melletix.k9.mail.internet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The header fields of a part in their order. Names are matched ignoring case; values are kept
 * unfolded but otherwise as they were given (encoded words stay encoded).
 */
public class MimeHeader {
    private final List<String[]> fields = new ArrayList<String[]>();

    public void addHeader(String name, String value) {
        fields.add(new String[]{name, value});
    }

    /**
     * Replaces all fields of the name by one field, or removes them for a null value.
     */
    public void setHeader(String name, String value) {
        removeHeader(name);
        if (value != null) {
            addHeader(name, value);
        }
    }

    public String[] getHeader(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                values.add(field[1]);
            }
        }
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    public String getFirstHeader(String name) {
        String[] values = getHeader(name);
        return values == null ? null : values[0];
    }

    public void removeHeader(String name) {
        for (Iterator<String[]> it = fields.iterator(); it.hasNext(); ) {
            if (it.next()[0].equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        for (String[] field : fields) {
            out.write((field[0] + ": " + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
