/*
 * Unit tests for BrochureResult, wrapped around a Brochure that Jackson reads from JSON. A full
 * brochure with two pages, a store with split opening hours and one tracking bug checks page
 * lookups by zero-based index, store fields, hours per weekday and tracking bugs. A brochure with
 * only an id and a title checks that nothing reports as available and that hours come back as an
 * empty string.
 */
package com.meltarix.portal.android.lib.marktjagd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

import org.junit.Test;

public class BrochureResultTest {

    /**
     * The second page (index 1) differs from the first in id, size and type, so the index lookups
     * can be told apart. Monday appears twice, once as monday and once as Monday, and both entries
     * end up in the hours string.
     */
    private static final String JSON = "{\"id\":42,\"title\":\"Weekly offers\",\"valid_until\":\"2016-05-01\","
            + "\"pages\":[{\"number\":1,\"image\":{\"id\":7,\"base_url\":\"img.local/b/42\",\"width\":500,\"height\":700,\"type\":\"jpg\"}},"
            + "{\"number\":2,\"image\":{\"id\":8,\"base_url\":\"img.local/b/42\",\"width\":600,\"height\":800,\"type\":\"png\"}}],"
            + "\"store\":{\"title\":\"Corner Market\",\"street\":\"Main St 1\",\"city\":\"Springfield\","
            + "\"opening_hours\":[{\"day\":\"monday\",\"open\":\"08:00\",\"close\":\"12:00\"},{\"day\":\"Monday\",\"open\":\"14:00\",\"close\":\"20:00\"},"
            + "{\"day\":\"saturday\",\"open\":\"09:00\",\"close\":\"14:00\"}],\"logo\":{\"id\":3,\"base_url\":\"img.local/logos\",\"type\":\"png\"}},"
            + "\"tracking_bugs\":[\"http://localhost/track/p?cb=%%CACHEBUSTER%%\"]}";

    private static BrochureResult parse(String json) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Keys that Brochure has no property for are skipped instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new BrochureResult(mapper.readValue(json, Brochure.class));
    }

    @Test
    public void readsPagesStoreAndTrackingBugs() throws Exception {
        BrochureResult brochure = parse(JSON);

        assertTrue(brochure.isValid());
        assertEquals("Weekly offers", brochure.getBrochureTitle());
        assertEquals(2, brochure.getBrochurePageCount());
        // Index 1 selects the second page, so its values are 8, 600, 800 and png, not those of the
        // first page.
        assertEquals(8, brochure.getBrochurePageImageId(1));
        assertEquals(600, brochure.getBrochurePageImageWidth(1));
        assertEquals(800, brochure.getBrochurePageImageHeight(1));
        assertEquals("png", brochure.getBrochurePageImageType(1));
        assertEquals("img.local/b/42", brochure.getBrochurePageBaseUrl(0));

        assertTrue(brochure.isStoreAvailable());
        assertTrue(brochure.isStoreLogoAvailable());
        assertEquals("Corner Market", brochure.getStoreTitle());
        // Both Monday entries are matched despite their different case and are joined with a
        // comma, each written as open - close: 08:00 - 12:00, 14:00 - 20:00.
        assertEquals("08:00 - 12:00, 14:00 - 20:00", brochure.getStoreOpenHours(BrochureResult.WeekDay.MONDAY));
        // A day with no entry gives an empty string, not null.
        assertEquals("", brochure.getStoreOpenHours(BrochureResult.WeekDay.SUNDAY));

        assertTrue(brochure.hasTrackingBugs());
        // The tracking bug is returned as given, with the CACHEBUSTER placeholder still in it.
        assertEquals(Collections.singletonList("http://localhost/track/p?cb=%%CACHEBUSTER%%"), brochure.getTrackingsBugs());
    }

    @Test
    public void brochureWithoutPagesOrStoreIsNotShown() throws Exception {
        // Only an id and a title, with no pages, store or tracking bugs.
        BrochureResult brochure = parse("{\"id\":5,\"title\":\"Empty\"}");

        assertFalse(brochure.isValid());
        assertFalse(brochure.hasBrochurePages());
        assertFalse(brochure.isStoreAvailable());
        assertFalse(brochure.hasTrackingBugs());
        // Without a store, asking for opening hours still gives an empty string instead of
        // failing.
        assertEquals("", brochure.getStoreOpenHours(BrochureResult.WeekDay.MONDAY));
    }
}
