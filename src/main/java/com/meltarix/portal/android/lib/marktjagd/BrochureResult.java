/*
 * Wraps one parsed Brochure and answers the screen's questions about it, adding the null and range
 * checks the raw fields lack. isValid and the isStore...Available methods are the guards to call
 * before the matching getters, which dereference without checking. Opening hours for one weekday
 * are collected from the store's interval list into a display string.
 */
package com.meltarix.portal.android.lib.marktjagd;

import java.util.List;
import java.util.Locale;

/**
 * Read access to a received {@link Brochure}: its pages, its store and its tracking bugs.
 */
public class BrochureResult {

    /**
     * Constant names are compared against the feed's day text after upper-casing, so "Monday"
     * matches MONDAY.
     */
    public enum WeekDay {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }

    /**
     * Must not be null; every method dereferences it.
     */
    private final Brochure brochure;

    public BrochureResult(Brochure brochure) {
        this.brochure = brochure;
    }

    public int getBrochureId() {
        return brochure.id;
    }

    /**
     * A brochure can be shown when it has an id and at least one page with an image.
     */
    public boolean isValid() {
        // For example id 42 with a first page that has an image is valid; id 0 (key missing) is
        // not, whatever the pages hold.
        return brochure.id > 0 && hasBrochurePages();
    }

    public String getBrochureTitle() {
        return brochure.title;
    }

    public boolean hasBrochurePages() {
        // Only the first page's image is checked; later pages are assumed to have one.
        return brochure.pages != null && !brochure.pages.isEmpty() && brochure.pages.get(0).image != null;
    }

    public int getBrochurePageCount() {
        // Returns 0 for a null list, so a loop over the count is safe even on an empty answer.
        return brochure.pages == null ? 0 : brochure.pages.size();
    }

    public String getBrochurePageBaseUrl(int position) {
        return page(position).baseUrl;
    }

    public int getBrochurePageImageId(int position) {
        return page(position).id;
    }

    public int getBrochurePageImageWidth(int position) {
        return page(position).width;
    }

    public int getBrochurePageImageHeight(int position) {
        return page(position).height;
    }

    public String getBrochurePageImageType(int position) {
        return page(position).type;
    }

    /**
     * Position must be in 0..getBrochurePageCount()-1 and that page must have an image, otherwise
     * the list access or the caller's field read throws.
     */
    private Brochure.Image page(int position) {
        return brochure.pages.get(position).image;
    }

    public boolean isStoreAvailable() {
        return brochure.store != null && brochure.store.title != null;
    }

    public boolean isStoreLogoAvailable() {
        return isStoreAvailable() && brochure.store.logo != null && brochure.store.logo.baseUrl != null;
    }

    /**
     * These store getters assume isStoreAvailable() returned true; otherwise store may be null.
     */
    public String getStoreTitle() {
        return brochure.store.title;
    }

    public String getStoreStreet() {
        return brochure.store.street;
    }

    public String getStoreCity() {
        return brochure.store.city;
    }

    /**
     * The logo getters assume isStoreLogoAvailable() returned true.
     */
    public String getStoreLogoBaseUrl() {
        return brochure.store.logo.baseUrl;
    }

    public int getStoreLogoId() {
        return brochure.store.logo.id;
    }

    public String getStoreLogoType() {
        return brochure.store.logo.type;
    }

    /**
     * The store's hours on that day as "open - close", several intervals joined by ", "; "" when
     * closed or unknown.
     */
    public String getStoreOpenHours(WeekDay day) {
        StringBuilder sb = new StringBuilder();
        if (isStoreAvailable() && brochure.store.openingHours != null) {
            for (Brochure.OpeningHours hours : brochure.store.openingHours) {
                // Locale.US makes the upper-casing independent of the device language, so "friday"
                // becomes "FRIDAY" even where a locale would map "i" differently.
                if (hours.day != null && day.name().equals(hours.day.toUpperCase(Locale.US))) {
                    // Example: Monday entries 08:00-12:00 and 14:00-20:00 give "08:00 - 12:00,
                    // 14:00 - 20:00".
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(hours.open).append(" - ").append(hours.close);
                }
            }
        }
        return sb.toString();
    }

    public boolean hasTrackingBugs() {
        return brochure.trackingBugs != null && !brochure.trackingBugs.isEmpty();
    }

    /**
     * Returns the brochure's own list, so a change by the caller changes this result too.
     */
    public List<String> getTrackingsBugs() {
        return brochure.trackingBugs;
    }
}
