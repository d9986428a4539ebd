/*
 * Checks that PersistentCookieStore keeps cookies across instances built on the same Context, so a
 * new store returns what an earlier one added. A cookie with max age 0 is dropped. removeAll on
 * one instance clears what later instances see.
 */
package com.meltarix.portal.android.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final URI uri = URI.create("http://localhost/track/x");

    @Test
    public void cookiesOutliveTheStoreButNotTheirMaxAge() {
        PersistentCookieStore store = new PersistentCookieStore(context);
        HttpCookie visitor = new HttpCookie("visitor", "v1");
        visitor.setPath("/");
        visitor.setMaxAge(3600);
        HttpCookie gone = new HttpCookie("gone", "g");
        gone.setPath("/");
        gone.setMaxAge(0);
        store.add(uri, visitor);
        store.add(uri, gone);

        // Reading through a new instance checks what was kept. Only visitor comes back, because
        // gone had max age 0.
        List<HttpCookie> restored = new PersistentCookieStore(context).get(uri);

        assertEquals(1, restored.size());
        assertEquals("visitor", restored.get(0).getName());
        assertEquals("v1", restored.get(0).getValue());

        // removeAll is called on yet another instance, and a further new one must then find no
        // cookies at all.
        new PersistentCookieStore(context).removeAll();
        assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
    }
}
