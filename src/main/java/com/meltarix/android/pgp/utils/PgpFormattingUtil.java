/*
 * Formats hex strings such as fingerprints as upper-case groups of four separated by spaces,
 * optionally split over two lines. Also splits an RFC 822 style user id into a name and a
 * lower-cased address.
 */
package com.meltarix.android.pgp.utils;

import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

public class PgpFormattingUtil {

    public static String formatHex(String hexStr, boolean addMidLinebreak) {
        StringBuilder ret = new StringBuilder();
        // A null or empty input yields an empty string.
        if (!TextUtils.isEmpty(hexStr)) {
            hexStr = hexStr.toUpperCase();
            //4 characters per group
            final int strLen = hexStr.length();
            int groupCount = 0;
            // The last group may be shorter than four characters; a string of 10 characters gives
            // groups of 4, 4 and 2.
            for (int i = 0; i < strLen; ) {
                final int charactersToAdd = Math.min(4, strLen - i);
                ret.append(hexStr, i, i + charactersToAdd).append(" ");
                i = i + charactersToAdd;
                groupCount++;
            }
            //remove trailing space
            ret.setLength(ret.length() - 1);
            if (addMidLinebreak) {
                //add a line break right in the middle
                int ind = (int) Math.ceil((groupCount / 2f)) * 5;
                ret.replace(ind - 1, ind, "\n");
            }
        }
        return ret.toString();
    }

    public static Pair<String, String> parseUserId(String uid) {
        if (uid != null) {
            final Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(uid);
            if (tokens.length > 0 && tokens[0].getAddress() != null) {
                return Pair.create(tokens[0].getName(), tokens[0].getAddress().toLowerCase());
            }
        }
        // If uid is null or gives no token with an address, the whole uid is returned as the name
        // and the email is empty.
        return Pair.create(uid, "");
    }
}
