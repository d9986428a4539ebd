/*
 * Checks mergeRelativePath, which resolves a reference against a request path the way relative
 * URIs resolve. Without a trailing slash the last segment is replaced; with one, the reference is
 * appended. Absolute URLs and absolute paths give only their own path.
 */
package com.meltarix.portal.android.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UriHelperTest {

    @Test
    public void resolvesAgainstTheRequestPath() {
        // Without a trailing slash, children is dropped first and .. then removes abc, which gives
        // resource/def.
        assertEquals("resource/def", UriHelper.mergeRelativePath("resource/abc/children", "../def"));
        assertEquals("resource/abc/children/x", UriHelper.mergeRelativePath("resource/abc/children/", "./x"));
        assertEquals("resource/xyz", UriHelper.mergeRelativePath("resource/abc", "xyz"));
    }

    @Test
    public void absoluteReferencesKeepTheirOwnPath() {
        // For an absolute URL only the path is kept; the scheme, host and port are dropped.
        assertEquals("/restfs/resource/def", UriHelper.mergeRelativePath("resource/abc", "http://localhost:1/restfs/resource/def"));
        assertEquals("/resource/def", UriHelper.mergeRelativePath("resource/abc", "/resource/def"));
    }
}
