/*
 * Wraps the JDK in-memory cookie store of a fresh CookieManager and mirrors its content as one
 * JSON string in shared preferences. The constructor loads the saved cookies; add, remove and
 * removeAll change the memory store and then rewrite the whole saved list, while reads go to
 * memory only. Expiry is kept beside the store as an absolute time, so a restored cookie gets only
 * its remaining lifetime.
 */
package com.meltarix.portal.android.lib.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A cookie store that survives restarts: the cookies are kept in memory (with the JDK's matching
 * rules) and written to shared preferences after every change. Expired cookies are not restored.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "tracking_cookies";
    private static final String KEY_COOKIES = "cookies";

    private final CookieStore store = new CookieManager().getCookieStore();
    /**
     * Keyed by HttpCookie equality (name, domain and path), so adding a cookie again with the same
     * three replaces its expiry; -1 marks a cookie without expiry.
     */
    private final Map<HttpCookie, Long> expiries = new HashMap<>();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Recorded before save, so the stored expiry counts from the time the cookie was added,
        // not from the time it is saved.
        expiries.put(cookie, expiryOf(cookie, System.currentTimeMillis()));
        store.add(uri, cookie);
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        save();
        return removed;
    }

    /**
     * Each cookie is saved with the URI it came from and its expiry as an absolute time.
     */
    private void save() {
        JSONArray all = new JSONArray();
        long now = System.currentTimeMillis();
        try {
            for (URI uri : store.getURIs()) {
                for (HttpCookie cookie : store.get(uri)) {
                    // A cookie without a recorded expiry gets one computed from its max-age at
                    // save time.
                    Long expires = expiries.get(cookie);
                    all.put(new JSONObject()
                            .put("uri", uri.toString())
                            .put("name", cookie.getName())
                            .put("value", cookie.getValue())
                            .put("domain", cookie.getDomain())
                            .put("path", cookie.getPath())
                            .put("secure", cookie.getSecure())
                            .put("expires", expires != null ? expires : expiryOf(cookie, now)));
                }
            }
        } catch (JSONException e) {
            Timber.w(e, "Could not save cookies");
        }
        // Runs even after a JSONException, saving the entries built so far; apply writes
        // asynchronously.
        prefs.edit().putString(KEY_COOKIES, all.toString()).apply();
    }

    private void load() {
        long now = System.currentTimeMillis();
        try {
            JSONArray all = new JSONArray(prefs.getString(KEY_COOKIES, "[]"));
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                long expires = c.getLong("expires");
                // -1 marks a cookie without expiry, which is kept; e.g. an expiry of now minus 1
                // ms is skipped.
                if (expires >= 0 && expires <= now) {
                    continue;
                }
                HttpCookie cookie = new HttpCookie(c.getString("name"), c.getString("value"));
                cookie.setDomain(c.optString("domain", null));
                cookie.setPath(c.optString("path", null));
                cookie.setSecure(c.getBoolean("secure"));
                // Turns the absolute time back into remaining seconds, rounding down: an expiry
                // 90,500 ms ahead gives a max-age of 90.
                cookie.setMaxAge(expires < 0 ? -1 : (expires - now) / 1000);
                // HttpCookie defaults to version 1; the restored cookie is set to version 0.
                cookie.setVersion(0);
                store.add(URI.create(c.getString("uri")), cookie);
                expiries.put(cookie, expires);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Cookies restored before the failing entry stay in the store; the remaining entries
            // are not loaded.
            Timber.w(e, "Could not restore cookies");
        }
    }

    private static long expiryOf(HttpCookie cookie, long now) {
        // Max-age is in seconds, e.g. 3600 at time T gives T + 3,600,000 ms; a negative max-age
        // gives -1.
        return cookie.getMaxAge() < 0 ? -1 : now + cookie.getMaxAge() * 1000;
    }
}
