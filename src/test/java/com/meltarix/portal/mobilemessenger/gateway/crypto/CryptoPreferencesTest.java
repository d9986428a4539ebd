/*
 * Checks that a change listener registered on CryptoPreferences, which wraps raw preferences with
 * a CryptoHelper, reads the changed value in plain text through the SharedPreferences it is
 * handed.
 */
package com.meltarix.portal.mobilemessenger.gateway.crypto;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoPreferencesTest {

    @Test
    public void aListenerReadsTheChangedValueInPlainText() {
        SharedPreferences raw = RuntimeEnvironment.getApplication().getSharedPreferences("crypto_prefs", Context.MODE_PRIVATE);
        CryptoPreferences preferences = new CryptoPreferences(new CryptoHelper(raw), raw);
        // A one-element array lets the anonymous listener hand its result back to the test.
        final String[] read = new String[1];
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                read[0] = sharedPreferences.getString(key, null);
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(listener);
        preferences.edit().putString("name", "Alice").commit();
        // commit() is expected to have called the listener by the time it returns, and the value
        // read must be "Alice" itself.
        assertEquals("Alice", read[0]);
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
