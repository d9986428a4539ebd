/*
 * Keeps one ETag string per account in a private SharedPreferences file, keyed by the account id
 * as a decimal string, so the value that writeETag stores is the one getETag reads back later.
 */
package com.meltarix.android.pgp.trinity.rest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class KeySyncETagManager {
    public static String getETag(Context context, long accountId) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.meltarix.android.pgp.trinity.etag", Context.MODE_PRIVATE);

        // Returns null when no ETag has been stored for this account; account 42 is looked up
        // under the key "42".
        return sharedPref.getString(String.valueOf(accountId), null);
    }

    @SuppressLint("CommitPrefEdits")
    public static void writeETag(Context context, long accountId, String eTag) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.meltarix.android.pgp.trinity.etag", Context.MODE_PRIVATE);

        // use commit so this is guaranteed to be committed when we return out of this method call
        sharedPref.edit().putString(String.valueOf(accountId), eTag).commit();
    }
}
