/*
 * String helpers: joining any Iterable with a separator, turning an int into text and hashing a
 * string to hex MD5.
 */
package com.meltarix.portal.android.lib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small string helpers.
 */
public final class UiStringUtils {

    private UiStringUtils() {
    }

    /**
     * Joins the parts in iteration order, e.g. [a, b] with "&amp;" gives "a&amp;b".
     */
    public static String join(Iterable<?> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        // first puts the separator only between parts, so an empty Iterable gives "" and a single
        // part gives that part alone; a null part is appended as "null".
        boolean first = true;
        for (Object part : parts) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(part);
        }
        return sb.toString();
    }

    public static String toString(int value) {
        return String.valueOf(value);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as "ff"
                // and not a negative number; %02x pads to two digits, so 16 bytes give 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
