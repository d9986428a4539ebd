/*
 * Static helpers for encoding bytes as hex and Base64, hashing and comparing strings, handling
 * JIDs, and parsing and formatting XMPP timestamps in UTC with or without milliseconds. Each
 * thread gets its own date format instances, since a SimpleDateFormat holds mutable parsing state.
 */
package com.meltarix.portal.mobilemessenger.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.essentials.Base64;
import org.greenrobot.essentials.hash.Murmur3F;

public class StringUtils {

    private static final String DATE_FORMAT_WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String DATE_FORMAT_WITHOUT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Subtracting 4 removes the four quote characters of the pattern, giving the real text
     * lengths: 24 with milliseconds and 20 without. parseXmppDateString uses these lengths to
     * choose the format.
     */
    private static final int DATE_FORMAT_WITH_MILLIS_LENGTH = DATE_FORMAT_WITH_MILLIS.length() - 4;
    private static final int DATE_FORMAT_WITHOUT_MILLIS_LENGTH = DATE_FORMAT_WITHOUT_MILLIS.length() - 4;
    private final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    protected static final DateFormatThreadLocal dateFormatWithMillisThreadLocal = new DateFormatThreadLocal(DATE_FORMAT_WITH_MILLIS);
    protected static final DateFormatThreadLocal dateFormatWithoutMillisThreadLocal = new DateFormatThreadLocal(DATE_FORMAT_WITHOUT_MILLIS);

    static class DateFormatThreadLocal extends ThreadLocal<DateFormat> {

        private final String format;

        public DateFormatThreadLocal(String format) {
            this.format = format;
        }

        @Override
        protected DateFormat initialValue() {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat;
        }

    }

    public static String toHexNullable(byte[] bytes) {
        return (bytes == null) ? "null" : toHex(bytes);
    }

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            // Masking with 0xFF first maps a negative byte into 0 to 255. For example, byte -85
            // becomes 171, which is written as A then B.
            chars[i * 2] = HEX_CHARS[value >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[value & 0x0F];
        }
        return new String(chars);
    }

    public static String toMD5(String string) {
        if (string == null) {
            return null;
        }
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(string.getBytes());
            result = new BigInteger(1,messageDigest).toString(16);
            // BigInteger drops leading zero digits, so the string is left-padded back to the full
            // 32 hex characters of a 16-byte digest.
            while (result.length() < 32) {
                result = "0" + result;
            }
        } catch (NoSuchAlgorithmException e) {
            result = null;
        }
        return result;
    }

    public static String toBase64Nullable(byte[] bytes) {
        return (bytes == null) ? "null" : toBase64(bytes);
    }

    public static String toBase64(byte[] bytes) {
        return Base64.encodeBytes(bytes);
    }

    public static String toBase64Url(byte[] bytes) {
        // Only the two alphabet characters are swapped; any trailing = padding stays in the
        // result.
        return toBase64(bytes).replace('+', '-').replace('/', '_');
    }

    public static byte[] decodeBase64(String in) {
        try {
            return Base64.decode(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String parseXmppLocalpart(String jid) {
        int at = jid.indexOf('@');
        // Returns the text before the first @, or the whole string when it contains none.
        return (at != -1) ? jid.substring(0, at) : jid;
    }

    public static boolean isValidJid(String jid) {
        return jid != null && jid.indexOf('@') != -1;
    }

    public static Date parseXmppDateString(String in) throws ParseException {
        // In a 24-character stamp, index 19 is the separator right after the seconds. Any length
        // other than 24 or 20 is rejected with the offset of the last character.
        if (in.length() == DATE_FORMAT_WITH_MILLIS_LENGTH) {
            // Accept a colon in place of the dot that separates the milliseconds
            if (in.charAt(19) == ':') {
                in = in.substring(0, 19) + '.' + in.substring(20);
            }
            return dateFormatWithMillisThreadLocal.get().parse(in);
        } else if (in.length() == DATE_FORMAT_WITHOUT_MILLIS_LENGTH) {
            return dateFormatWithoutMillisThreadLocal.get().parse(in);
        } else {
            throw new ParseException("Unexpected length for date \"" + in + "\"", in.length() - 1);
        }
    }

    public static String formatXmppDateString(Date date, boolean alwaysIncludeMillis) {
        return (alwaysIncludeMillis ?
                dateFormatWithMillisThreadLocal :
                dateFormatWithoutMillisThreadLocal).get().format(date);
    }

    public static String urlEncodeUtf8(String in) {
        try {
            return URLEncoder.encode(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String ellipsize(String in, int maxLength) {
        // Keeps maxLength - 1 characters and appends a one-character ellipsis, so the result is
        // exactly maxLength long. For example, abcdefg with 5 gives abcd plus the ellipsis. Null
        // input and strings that already fit are returned unchanged.
        return (in != null && in.length() > maxLength) ? (in.substring(0, maxLength - 1) + '\u2026') : in;
    }

    public static boolean equals(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public static long hashStrings(Collection<String> in) {
        if (in == null) {
            return 0;
        }
        List<String> list = new ArrayList<String>(in);
        // Sorting a copy makes the hash independent of the collection's iteration order and leaves
        // the input untouched. A null collection hashes to 0.
        Collections.sort(list);
        Murmur3F hasher = new Murmur3F();
        try {
            for (String string : list) {
                hasher.update(string.getBytes("UTF-8"));
            }
            return hasher.getValue();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String createUuid() {
        UUID uuid = UUID.randomUUID();
        // The 128 bits are written big-endian into 16 bytes. These Base64-encode to 24 characters,
        // shorter than the usual 36-character hyphenated UUID form.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return toBase64(bb.array());
    }

}
