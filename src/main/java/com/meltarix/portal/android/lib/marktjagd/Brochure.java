/*
 * Holds a brochure service answer as Jackson binds it: each JSON key maps to the public field
 * named in its annotation, and keys without a field are skipped. Missing numbers stay 0 and
 * missing lists stay empty, but a JSON null replaces a list with null. BrochureResult reads these
 * fields and applies the null and zero checks.
 */
package com.meltarix.portal.android.lib.marktjagd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A brochure as the brochure service answers it:
 * <pre>
 * {"id":42, "title":"Weekly offers",
 *  "pages":[{"number":1, "image":{"id":7, "base_url":"img.host/b/42", "width":500, "height":700, "type":"jpg"}}],
 *  "store":{"title":"Market", "street":"Main St 1", "city":"Berlin", "zipcode":"10115",
 *           "opening_hours":[{"day":"monday", "open":"08:00", "close":"20:00"}],
 *           "logo":{"id":3, "base_url":"img.host/logos", "type":"png"}},
 *  "tracking_bugs":["https://track.host/p?cb=%%CACHEBUSTER%%"]}
 * </pre>
 * Image URLs are https://&lt;base_url&gt;/&lt;id&gt;_&lt;width&gt;x&lt;height&gt;_fill&lt;colour&gt;.&lt;type&gt;.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Brochure {

    /**
     * Stays 0 when the key is absent, which BrochureResult.isValid treats as unusable.
     */
    @JsonProperty("id")
    public int id;

    @JsonProperty("title")
    public String title;

    /**
     * Starts empty so an absent key yields no pages, but an explicit null from the service leaves
     * this null.
     */
    @JsonProperty("pages")
    public List<Page> pages = new ArrayList<>();

    /**
     * Null when the answer has no store; BrochureResult.isStoreAvailable checks for that.
     */
    @JsonProperty("store")
    public Store store;

    /**
     * Each entry is a complete URL that MarktJagdTracker.trackSingleUrl requests unchanged.
     */
    @JsonProperty("tracking_bugs")
    public List<String> trackingBugs = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Page {
        @JsonProperty("number")
        public int number;

        /**
         * May be null for a page without an image; BrochureResult only checks the first page.
         */
        @JsonProperty("image")
        public Image image;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Image {
        @JsonProperty("id")
        public int id;

        @JsonProperty("base_url")
        public String baseUrl;

        @JsonProperty("width")
        public int width;

        @JsonProperty("height")
        public int height;

        @JsonProperty("type")
        public String type;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Store {
        @JsonProperty("title")
        public String title;

        @JsonProperty("street")
        public String street;

        @JsonProperty("city")
        public String city;

        @JsonProperty("zipcode")
        public String zipcode;

        @JsonProperty("opening_hours")
        public List<OpeningHours> openingHours = new ArrayList<>();

        @JsonProperty("logo")
        public Image logo;
    }

    /**
     * One interval of one weekday; a day with a lunch break comes as two entries with the same
     * day.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OpeningHours {
        /** english weekday name, any case */
        @JsonProperty("day")
        public String day;

        /**
         * Kept as the service's text, for example "08:00", and never parsed to a time.
         */
        @JsonProperty("open")
        public String open;

        @JsonProperty("close")
        public String close;
    }
}
