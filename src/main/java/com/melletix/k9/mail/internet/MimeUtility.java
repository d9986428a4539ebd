/*
 * Converts MIME header and body forms to readable text and back. Header values are unfolded and
 * their RFC 2047 encoded words decoded before parameters are split, and non-ASCII text is encoded
 * back as one base64 word. Bodies are decoded and encoded as base64 or quoted-printable. Charset
 * names go through charsetFor, which falls back rather than failing. Part trees are walked
 * recursively to sort leaves into viewable text and attachments, or to find the first text part of
 * a type.
 */
package com.melletix.k9.mail.internet;

import android.webkit.MimeTypeMap;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Helpers for MIME headers and bodies: unfolding and encoded words (RFC 2047), header parameters,
 * transfer encodings, text of parts and the split of a message into viewable parts and
 * attachments.
 */
public final class MimeUtility {
    /**
     * Groups: 1 is the charset name, 2 the encoding letter B or Q in either case, 3 the encoded
     * text, which cannot contain '?'.
     */
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    /**
     * Fallback for extensions the platform MimeTypeMap does not know; filled once in the static
     * block and only read after that.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        String[][] types = {
                {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"}, {"vcf", "text/x-vcard"},
                {"ics", "text/calendar"}, {"csv", "text/csv"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
                {"png", "image/png"}, {"gif", "image/gif"}, {"bmp", "image/bmp"}, {"pdf", "application/pdf"},
                {"zip", "application/zip"}, {"asc", "application/pgp-keys"}, {"pgp", "application/pgp-encrypted"},
                {"doc", "application/msword"}, {"xls", "application/vnd.ms-excel"}, {"ppt", "application/vnd.ms-powerpoint"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"mp3", "audio/mpeg"}, {"mp4", "video/mp4"}, {"eml", "message/rfc822"}};
        for (String[] type : types) {
            MIME_TYPES.put(type[0], type[1]);
        }
    }

    private MimeUtility() {
    }

    /**
     * Removes the line breaks of folded header lines and decodes encoded words, e.g.
     * "=?UTF-8?Q?Gr=C3=BC=C3=9Fe?=" becomes "Grüße". Null stays null.
     */
    public static String unfoldAndDecode(String s) {
        if (s == null) {
            return null;
        }
        // A CRLF or LF followed by space or tab is removed and the whitespace kept, so "a\r\n b"
        // becomes "a b".
        return decodeEncodedWords(s.replaceAll("\r?\n(?=[ \t])", ""));
    }

    private static String decodeEncodedWords(String s) {
        // Whitespace between two encoded words is not part of the text.
        s = s.replaceAll("(\\?=)\\s+(=\\?)", "$1$2");
        Matcher m = ENCODED_WORD.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String decoded;
            try {
                // Unknown charset names fall back to UTF-8; Q text turns '_' into a space before
                // its =XX sequences are decoded.
                Charset charset = charsetFor(m.group(1));
                byte[] bytes = m.group(2).equalsIgnoreCase("B")
                        ? Base64.getMimeDecoder().decode(m.group(3))
                        : decodeQuotedPrintable(m.group(3).replace('_', ' ').getBytes(StandardCharsets.US_ASCII));
                decoded = new String(bytes, charset);
            } catch (RuntimeException e) {
                // Any runtime failure, such as malformed base64, leaves the encoded word as it
                // was.
                decoded = m.group();
            }
            // quoteReplacement keeps '$' and '\' in decoded text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(decoded));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Text with characters outside ASCII becomes one base64 encoded word; ASCII text is returned
     * unchanged.
     */
    public static String encodeIfNeeded(String s) {
        // One char above 126 encodes the whole string, not just one word; control characters below
        // 32 do not trigger encoding.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 126) {
                return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
            }
        }
        return s;
    }

    /**
     * With a null name, the value before the first ';' (e.g. the mime type); otherwise the value of
     * the named parameter, unquoted, or null when it is missing. Parameter names are matched
     * ignoring case; an RFC 2231 value (name*=charset''text) is decoded.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        // Splits at ';' only outside double quotes: the lookahead needs an even number of quotes
        // after the semicolon, so 'attachment; filename="a;b.txt"' gives two pieces, not three.
        String[] parts = unfoldAndDecode(header).split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        if (name == null) {
            // split always returns at least one element, so parts[0] exists even for an empty
            // header.
            return parts[0].trim();
        }
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            // Pieces without '=' are skipped.
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            // Parameters are checked in header order, and the first plain or starred match wins.
            if (key.equalsIgnoreCase(name)) {
                // Outer quotes are removed and \" is unescaped.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
                }
                return value;
            }
            if (key.equalsIgnoreCase(name + "*")) {
                // Without "''", the value is returned as it is. Example:
                // filename*=UTF-8''a%20b.txt gives "a b.txt"; '+' is turned into %2B first so
                // URLDecoder keeps it as a plus rather than a space.
                int quote = value.indexOf("''");
                try {
                    return quote < 0 ? value : URLDecoder.decode(value.substring(quote + 2).replace("+", "%2B"),
                            charsetFor(value.substring(0, quote)).name());
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // A bad percent sequence or charset gives back the undecoded value.
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * The mime type for the extension of a file name; "application/octet-stream" when unknown.
     */
    public static String getMimeTypeByExtension(String filename) {
        if (filename != null && filename.lastIndexOf('.') >= 0) {
            // The extension is the text after the last dot, lower-cased; the platform table is
            // asked first and the local table second, and a name without a dot gets the default.
            String extension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null) {
                type = MIME_TYPES.get(extension);
            }
            if (type != null) {
                return type;
            }
        }
        return DEFAULT_MIME_TYPE;
    }

    /**
     * Walks the part tree. Text parts that are not marked as attachment go to viewables, every
     * other leaf part to attachments.
     */
    public static void collectParts(Part part, List<Part> viewables, List<Part> attachments) throws MessagingException {
        Body body = part.getBody();
        // Children are visited in part order, so both lists keep document order; a leaf with a
        // null body goes to neither list.
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), viewables, attachments);
            }
        } else if (body != null) {
            if (isAttachment(part)) {
                attachments.add(part);
            } else {
                viewables.add(part);
            }
        }
    }

    private static boolean isAttachment(Part part) throws MessagingException {
        String disposition = part.getDisposition();
        // Either the disposition type is "attachment" or it names a filename, so "inline;
        // filename=x" also counts.
        boolean namedOrAttached = disposition != null
                && ("attachment".equalsIgnoreCase(getHeaderParameter(disposition, null))
                || getHeaderParameter(disposition, "filename") != null);
        // Any leaf that is neither text/plain nor text/html, e.g. image/png, is an attachment
        // whatever its disposition.
        return namedOrAttached || !(part.isMimeType("text/plain") || part.isMimeType("text/html"));
    }

    /**
     * The first text part of the tree with the given mime type, or null.
     */
    public static Part findFirstPartByMimeType(Part part, String mimeType) throws MessagingException {
        Body body = part.getBody();
        // Children are searched depth first and the first match is returned.
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            for (int i = 0; i < multipart.getCount(); i++) {
                Part found = findFirstPartByMimeType(multipart.getBodyPart(i), mimeType);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        // A leaf matches only when it has the type, has a body and is not an attachment.
        return part.isMimeType(mimeType) && body != null && !isAttachment(part) ? part : null;
    }

    /**
     * The decoded text of a part in the charset of its Content-Type (US-ASCII when none is named,
     * read leniently as ISO-8859-1).
     */
    public static String getTextFromPart(Part part) throws MessagingException {
        Body body = part.getBody();
        // A TextBody already holds the text, so no charset decoding is needed.
        if (body instanceof TextBody) {
            return ((TextBody) body).getText();
        }
        if (body == null || body instanceof Multipart) {
            return null;
        }
        InputStream in = body.getInputStream();
        try {
            // charsetFor maps a missing or us-ascii charset to ISO-8859-1, so bytes above 127 come
            // through as chars instead of replacements.
            return new String(IOUtils.toByteArray(in), charsetFor(getHeaderParameter(part.getContentType(), "charset")));
        } catch (IOException e) {
            throw new MessagingException("Could not read text of part", e);
        } finally {
            // The stream is closed even when reading fails; errors from closing are ignored.
            IOUtils.closeQuietly(in);
        }
    }

    private static Charset charsetFor(String name) {
        if (name == null || name.equalsIgnoreCase("us-ascii")) {
            return StandardCharsets.ISO_8859_1;
        }
        try {
            // An unknown or illegal name falls back to UTF-8 rather than throwing.
            return Charset.forName(name.trim());
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    static byte[] decode(byte[] data, String transferEncoding) {
        // Names are compared ignoring case; any other value, including 7bit, 8bit and null,
        // returns the same array unchanged. The MIME decoder skips line breaks in base64 text.
        if ("base64".equalsIgnoreCase(transferEncoding)) {
            return Base64.getMimeDecoder().decode(data);
        } else if ("quoted-printable".equalsIgnoreCase(transferEncoding)) {
            return decodeQuotedPrintable(data);
        }
        return data;
    }

    static byte[] encode(byte[] data, String transferEncoding) {
        // Names are matched exactly, so they must be lower case, as parsePart stores them. The
        // MIME encoder breaks lines at 76 chars with CRLF, and a final CRLF ends the body with a
        // line break.
        if ("base64".equals(transferEncoding)) {
            return (Base64.getMimeEncoder().encodeToString(data) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        } else if ("quoted-printable".equals(transferEncoding)) {
            return encodeQuotedPrintable(data);
        }
        return data;
    }

    private static byte[] decodeQuotedPrintable(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            // '=' followed by CR or LF is a soft break: "=\r\n" or "=\n" is removed.
            if (b != '=') {
                out.write(b);
            } else if (i + 1 < data.length && (data[i + 1] == '\r' || data[i + 1] == '\n')) {
                // soft line break
                i += (data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n') ? 2 : 1;
            } else if (i + 2 < data.length && Character.digit(data[i + 1], 16) >= 0 && Character.digit(data[i + 2], 16) >= 0) {
                // Hex digits of either case are accepted: "=3D" gives 3*16+13 = 61, the byte for
                // '='.
                out.write(Character.digit(data[i + 1], 16) * 16 + Character.digit(data[i + 2], 16));
                i += 2;
            } else {
                // An '=' that is not followed by two hex digits is kept as it is.
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Line breaks of the text are kept as CRLF; lines longer than 76 characters get soft breaks.
     */
    private static byte[] encodeQuotedPrintable(byte[] data) {
        // Sized for the input plus an eighth, a rough allowance for escapes and soft breaks.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + data.length / 8);
        int lineLength = 0;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            // LF and CRLF both become CRLF; a lone CR is not a line break and is escaped as =0D.
            if (b == '\n' || (b == '\r' && i + 1 < data.length && data[i + 1] == '\n')) {
                if (b == '\r') {
                    i++;
                }
                out.write('\r');
                out.write('\n');
                lineLength = 0;
                continue;
            }
            // Space or tab just before a line break or at the end of the data is escaped (=20,
            // =09), since quoted-printable does not allow trailing whitespace.
            boolean lineEnd = i + 1 == data.length || data[i + 1] == '\r' || data[i + 1] == '\n';
            // Printable ASCII other than '=' stays literal; everything else becomes =XX with
            // upper-case hex.
            boolean literal = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd);
            String token = literal ? String.valueOf((char) b) : String.format("=%02X", b);
            // Adds a soft break "=" before a token that would push the line past 75 chars, so
            // lines stay within 76 with the '='; at length 74, "=E9" (3 chars) gives 77, so the
            // break comes first.
            if (lineLength + token.length() > 75) {
                out.write('=');
                out.write('\r');
                out.write('\n');
                lineLength = 0;
            }
            for (int j = 0; j < token.length(); j++) {
                out.write(token.charAt(j));
            }
            lineLength += token.length();
        }
        return out.toByteArray();
    }
}
