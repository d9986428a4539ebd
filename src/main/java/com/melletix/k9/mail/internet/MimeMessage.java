/*
 * Reads a raw MIME message into a tree of headers and bodies and writes it back out. Parsing reads
 * the whole stream into one byte array and recurses over byte ranges. For each part it reads
 * header lines up to the first empty line. A multipart body is then cut at its boundary lines into
 * child ranges parsed the same way, and any other body is decoded into a BinaryBody. Setters store
 * values in the shared MimeHeader, and setBody adds the headers that describe the new body, so
 * writeTo can emit headers, an empty line and the body. The display helpers use MimeUtility to
 * pick the first HTML part, falling back to plain text.
 */
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * A message in MIME format (RFC 2045 ff.): parsed from a stream or built with the setters, and
 * written with {@link #writeTo(OutputStream)}.
 */
public class MimeMessage extends Message {
    /**
     * The usual mail date form, used for writing and as the first form tried when reading;
     * Locale.US keeps day and month names in English.
     */
    private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    /**
     * Header lines of the message itself; every header accessor goes through it, and writeTo emits
     * it before the body.
     */
    protected final MimeHeader mHeader = new MimeHeader();
    /**
     * Null until a body is parsed or set; writeTo then writes only the headers and the empty line.
     */
    protected Body mBody;

    public MimeMessage() {
    }

    /**
     * Parses a whole message from the stream (read to its end, not closed).
     */
    public MimeMessage(InputStream in) throws IOException, MessagingException {
        parse(in);
    }

    /**
     * Reads the stream to its end into memory so parsePart can work on byte offsets; memory use
     * grows with message size.
     */
    protected void parse(InputStream in) throws IOException, MessagingException {
        byte[] data = IOUtils.toByteArray(in);
        // The message itself is the root part, with its headers starting at offset zero.
        parsePart(this, data, 0, data.length);
    }

    /**
     * Reads the header lines of data[start, end) into the part, then its body: a multipart is
     * split at its boundary lines and each piece parsed the same way, a leaf body is decoded from
     * its Content-Transfer-Encoding.
     */
    static void parsePart(Part part, byte[] data, int start, int end) throws MessagingException {
        int pos = start;
        String field = null;
        // Header lines are read until the first empty line, after which pos points at the first
        // body byte; without an empty line the whole range counts as headers and the body is
        // empty.
        while (pos < end) {
            int lineEnd = indexOfLineEnd(data, pos, end);
            // Header bytes are read as UTF-8 so raw non-ASCII header text survives; the CR of a
            // CRLF line is dropped next.
            String line = new String(data, pos, lineEnd - pos, StandardCharsets.UTF_8);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // When the last line has no LF, indexOfLineEnd returns end, and min keeps pos from
            // passing end.
            pos = Math.min(lineEnd + 1, end);
            if (line.isEmpty()) {
                break;
            }
            // A line starting with space or tab continues the previous field (folding) and is
            // appended with its leading whitespace; with no field before it, it starts a new field
            // instead.
            if ((line.startsWith(" ") || line.startsWith("\t")) && field != null) {
                field += line;
            } else {
                // The previous field is complete once a new one starts; addField ignores the null
                // that exists before the first line.
                addField(part, field);
                field = line;
            }
        }
        // Flushes the last field, which the loop only stores.
        addField(part, field);

        String contentType = part.getContentType();
        // For a MimeMessage, a missing Content-Type reads as text/plain, which takes the leaf
        // branch below.
        String mimeType = MimeUtility.getHeaderParameter(contentType, null).toLowerCase(Locale.US);
        String boundary = MimeUtility.getHeaderParameter(contentType, "boundary");
        // Both the multipart/ type and a boundary parameter are needed; a multipart without a
        // boundary is kept as one leaf body.
        if (mimeType.startsWith("multipart/") && boundary != null) {
            // Example: "multipart/alternative; boundary=\"b1\"" gives subtype "alternative", and
            // the delimiter lines are "--b1" and "--b1--".
            MimeMultipart multipart = new MimeMultipart(mimeType.substring("multipart/".length()), boundary);
            String delimiter = "--" + boundary;
            // partStart is -1 while outside a part, that is, before the first delimiter and after
            // the closing one, so preamble and epilogue bytes are dropped.
            int partStart = -1;
            int lineStart = pos;
            while (lineStart < end) {
                int lineEnd = indexOfLineEnd(data, lineStart, end);
                // Lines are trimmed before comparing, so a trailing CR or spaces don't hide a
                // delimiter; ISO-8859-1 maps each byte to one char, so decoding cannot fail.
                String line = new String(data, lineStart, lineEnd - lineStart, StandardCharsets.ISO_8859_1).trim();
                boolean closing = line.equals(delimiter + "--");
                if (closing || line.equals(delimiter)) {
                    // At each delimiter, the part that ran since the previous delimiter ends where
                    // this line starts.
                    if (partStart >= 0) {
                        addBodyPart(multipart, data, partStart, lineStart);
                    }
                    // A plain delimiter opens a new part at the next line; the closing one ends
                    // the scan.
                    partStart = closing ? -1 : Math.min(lineEnd + 1, end);
                    if (closing) {
                        break;
                    }
                }
                lineStart = lineEnd + 1;
            }
            // Without a closing delimiter, the last open part runs to the end of the range.
            if (partStart >= 0) {
                addBodyPart(multipart, data, partStart, end);
            }
            part.setBody(multipart);
        } else {
            String[] encoding = part.getHeader("Content-Transfer-Encoding");
            // Only the first Content-Transfer-Encoding header counts, lower-cased; without one the
            // body bytes are kept as they are.
            String transferEncoding = encoding == null ? null : encoding[0].trim().toLowerCase(Locale.US);
            // Copies only the body range, so the BinaryBody does not hold the whole message array.
            byte[] raw = Arrays.copyOfRange(data, pos, end);
            // The encoding name is stored with the decoded bytes, so describeBody can name the
            // same encoding in the header.
            part.setBody(new BinaryBody(MimeUtility.decode(raw, transferEncoding), transferEncoding));
        }
    }

    /**
     * delimiterStart is the offset of the boundary line that ends this part.
     */
    private static void addBodyPart(MimeMultipart multipart, byte[] data, int start, int delimiterStart) throws MessagingException {
        // The line break before a boundary line belongs to the boundary.
        int end = delimiterStart;
        // Example: for "text\r\n--b1" with delimiterStart at the first '-', the LF and then the CR
        // are dropped, leaving "text"; a bare LF break is dropped too.
        if (end > start && data[end - 1] == '\n') {
            end--;
        }
        if (end > start && data[end - 1] == '\r') {
            end--;
        }
        MimeBodyPart bodyPart = new MimeBodyPart();
        // Each child is parsed with the same header-then-body rules, so multiparts nested at any
        // depth are handled.
        parsePart(bodyPart, data, start, Math.max(start, end));
        multipart.addBodyPart(bodyPart);
    }

    /**
     * Returns the offset of the next LF in [from, end), or end when there is none; callers treat
     * that as the end of the last line.
     */
    private static int indexOfLineEnd(byte[] data, int from, int end) {
        for (int i = from; i < end; i++) {
            if (data[i] == '\n') {
                return i;
            }
        }
        return end;
    }

    private static void addField(Part part, String field) throws MessagingException {
        // A field without a colon, or one starting with a colon, is dropped; the split is at the
        // first colon, so "Subject: a: b" gives name "Subject" and value "a: b".
        if (field != null && field.indexOf(':') > 0) {
            int colon = field.indexOf(':');
            part.addHeader(field.substring(0, colon).trim(), field.substring(colon + 1).trim());
        }
    }

    /**
     * Sets the headers that describe the body: the multipart's Content-Type with its boundary or
     * the transfer encoding of leaf content.
     */
    static void describeBody(Part part, Body body) throws MessagingException {
        if (body instanceof Multipart) {
            // The multipart's own Content-Type replaces any set before, so the header names the
            // boundary its writeTo uses.
            part.setHeader("Content-Type", ((Multipart) body).getContentType());
        } else if (body instanceof BinaryBody) {
            // A parsed leaf body keeps the encoding it came with, and the header names that same
            // encoding.
            part.setHeader("Content-Transfer-Encoding", ((BinaryBody) body).getTransferEncoding());
        } else if (body != null) {
            // other content (e.g. read from a file) is written base64 encoded
            part.setHeader("Content-Transfer-Encoding", "base64");
        }
    }

    @Override
    public void addHeader(String name, String value) {
        mHeader.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) {
        mHeader.setHeader(name, value);
    }

    @Override
    public String[] getHeader(String name) {
        return mHeader.getHeader(name);
    }

    @Override
    public void removeHeader(String name) {
        mHeader.removeHeader(name);
    }

    @Override
    public Body getBody() {
        return mBody;
    }

    @Override
    public void setBody(Body body) throws MessagingException {
        this.mBody = body;
        // MIME-Version is set on every call, whatever the body type.
        setHeader("MIME-Version", "1.0");
        // The default applies only when no Content-Type is present, so a type the caller set
        // earlier (e.g. text/html) is kept.
        if (body instanceof TextBody && mHeader.getFirstHeader("Content-Type") == null) {
            setHeader("Content-Type", "text/plain; charset=utf-8");
        }
        // Runs after the default, so for a multipart body the multipart's own type wins.
        describeBody(this, body);
    }

    @Override
    public String getContentType() {
        String contentType = mHeader.getFirstHeader("Content-Type");
        // Text/plain is the MIME default for a part without a Content-Type.
        return contentType == null ? "text/plain" : contentType;
    }

    @Override
    public String getDisposition() {
        return mHeader.getFirstHeader("Content-Disposition");
    }

    @Override
    public String getMimeType() {
        // Drops parameters and lower-cases, so "Text/HTML; charset=utf-8" gives "text/html".
        return MimeUtility.getHeaderParameter(getContentType(), null).toLowerCase(Locale.US);
    }

    @Override
    public boolean isMimeType(String mimeType) {
        return getMimeType().equalsIgnoreCase(mimeType);
    }

    @Override
    public String getSubject() {
        // Null when there is no Subject header, since unfoldAndDecode passes null through.
        return MimeUtility.unfoldAndDecode(mHeader.getFirstHeader("Subject"));
    }

    @Override
    public void setSubject(String subject) {
        // A subject with any non-ASCII character is written as one encoded word; a null subject
        // passes null to setHeader.
        setHeader("Subject", subject == null ? null : MimeUtility.encodeIfNeeded(subject));
    }

    /**
     * The Date header, or null when it is missing or unreadable.
     */
    @Override
    public Date getSentDate() {
        String date = mHeader.getFirstHeader("Date");
        if (date == null) {
            return null;
        }
        // Drops a trailing parenthesized comment such as " (UTC)", so only the date itself is
        // parsed.
        date = date.replaceAll("\\s*\\(.*\\)\\s*$", "").trim();
        // The forms are tried in order: full, without weekday, then without seconds; the first
        // that parses wins. A new SimpleDateFormat is made each time because the class is not
        // thread-safe.
        for (String format : new String[]{DATE_FORMAT, "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z"}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    @Override
    public void setSentDate(Date sentDate) {
        // Formatted in the JVM's default time zone with its numeric offset, e.g. "+0100".
        setHeader("Date", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(sentDate));
    }

    @Override
    public Address[] getFrom() {
        return getAddresses("From");
    }

    @Override
    public void setFrom(Address from) {
        setHeader("From", from == null ? null : encode(new Address[]{from}));
    }

    @Override
    public Address[] getRecipients(RecipientType type) {
        return getAddresses(headerName(type));
    }

    @Override
    public void setRecipients(RecipientType type, Address[] addresses) {
        // A null or empty list passes null to setHeader rather than an empty value.
        setHeader(headerName(type), addresses == null || addresses.length == 0 ? null : encode(addresses));
    }

    @Override
    public Address[] getReplyTo() {
        return getAddresses("Reply-To");
    }

    @Override
    public void setReplyTo(Address[] replyTo) {
        setHeader("Reply-To", replyTo == null || replyTo.length == 0 ? null : encode(replyTo));
    }

    public String getMessageId() {
        return mHeader.getFirstHeader("Message-ID");
    }

    public void setMessageId(String messageId) {
        setHeader("Message-ID", messageId);
    }

    private static String headerName(RecipientType type) {
        // Any type other than CC and BCC, including TO, maps to "To".
        switch (type) {
            case CC:
                return "Cc";
            case BCC:
                return "Bcc";
            default:
                return "To";
        }
    }

    private Address[] getAddresses(String name) {
        // Several headers of one name are joined with ", " before parsing, so "To: a@x" and "To:
        // b@x" give two addresses; no header gives an empty array, not null.
        String[] values = mHeader.getHeader(name);
        if (values == null) {
            return new Address[0];
        }
        StringBuilder list = new StringBuilder();
        for (String value : values) {
            list.append(list.length() > 0 ? ", " : "").append(MimeUtility.unfoldAndDecode(value));
        }
        return Address.parseUnencoded(list.toString());
    }

    private static String encode(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            String personal = address.getPersonal();
            // Only a personal name that contains non-ASCII is written as an encoded word followed
            // by the address in angle brackets; otherwise Address.toString is used as it is.
            if (personal != null && !MimeUtility.encodeIfNeeded(personal).equals(personal)) {
                sb.append(MimeUtility.encodeIfNeeded(personal)).append(" <").append(address.getAddress()).append('>');
            } else {
                sb.append(address.toString());
            }
        }
        return sb.toString();
    }

    /**
     * The text of the part best shown as the message body: the first HTML part, else the first
     * plain text part. Plain text is returned as it is, not converted to HTML. Null when the
     * message has no text part.
     */
    public String getBodyAsHtmlForDisplaying() {
        try {
            Part part = getPartForDisplaying();
            // A MessagingException becomes null, so a read failure looks the same as a message
            // with no text part.
            return part == null ? null : MimeUtility.getTextFromPart(part);
        } catch (MessagingException e) {
            return null;
        }
    }

    /**
     * The Content-Type of the part that {@link #getBodyAsHtmlForDisplaying()} reads, or null.
     */
    public String getContentTypeOfBodyForDisplaying() {
        try {
            Part part = getPartForDisplaying();
            return part == null ? null : part.getContentType();
        } catch (MessagingException e) {
            return null;
        }
    }

    private Part getPartForDisplaying() throws MessagingException {
        // HTML is preferred over plain text; both searches skip parts that MimeUtility counts as
        // attachments.
        Part part = MimeUtility.findFirstPartByMimeType(this, "text/html");
        return part != null ? part : MimeUtility.findFirstPartByMimeType(this, "text/plain");
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        // The CRLF after the headers is the empty line that separates them from the body, as
        // parsePart expects; the stream is flushed but left open for the caller.
        mHeader.writeTo(out);
        out.write('\r');
        out.write('\n');
        if (mBody != null) {
            mBody.writeTo(out);
        }
        out.flush();
    }
}
