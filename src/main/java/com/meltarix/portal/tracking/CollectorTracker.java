/*
 * Records tracking requests in memory and sends nothing anywhere. Every callEnhancedTracker,
 * callTracker, callIndexPixel and submitPixel override ends in handlePixel, which appends a
 * (section, labels) pair to one shared list. Screen names, account ids and accounts are dropped.
 * Trusted-mail tracking goes through the base class into submitPixel, so it also lands in the
 * list. Callers read the list with getCollectedPixels and reset it with clearCollectedPixels.
 */
package com.meltarix.portal.tracking;

import android.content.Context;
import android.util.Pair;

import com.melletix.k9.Account;

import java.util.ArrayList;
import java.util.List;

public class CollectorTracker extends Tracker {

    /**
     * Entries are kept in call order, duplicates included, and labels may be null.
     */
    private List<Pair<TrackerSection, String>> pixelList = new ArrayList<>();
    @Override
    public void callEnhancedTracker(final String screenName, final TrackerSection trackerSection) {
        handlePixel(trackerSection, null);
    }

    @Override
    public void callEnhancedTracker(final String screenName, final TrackerSection trackerSection, final String labels) {
        handlePixel(trackerSection, labels);
    }

    @Override
    public void callEnhancedTracker(final String screenName, final long accountId, final TrackerSection trackerSection) {
        handlePixel(trackerSection, null);
    }

    @Override
    public void callEnhancedTracker(final String screenName, final Account account, final TrackerSection trackerSection,
                                    final String labels) {
        handlePixel(trackerSection, labels);
    }

    @Override
    public void callTracker(final TrackerSection trackerSection) {
        handlePixel(trackerSection, null);
    }

    @Override
    public void callTracker(final TrackerSection trackerSection, final String labels) {
        handlePixel(trackerSection, labels);
    }

    @Override
    public void callIndexPixel(Context context) {
        handlePixel(TrackerSection.INDEX, null);
    }

    @Override
    protected void submitPixel(TrackerSection trackerSection, String labels) {
        handlePixel(trackerSection, labels);
    }

    @Override
    public void trackingTrustedMail(final String uuid, final String customerId, final boolean hasSeal,
                                           final TrackerSection section) {
        performTrustedMailTracking(uuid, customerId, hasSeal, section);
    }

    /**
     * Custom URLs are not collected, so they never appear in the list.
     */
    @Override
    public void trackCustomUrl(final String url) {

    }

    private void handlePixel(TrackerSection trackerSection, String labels) {
        pixelList.add(new Pair<>(trackerSection, labels));
    }

    public void clearCollectedPixels() {
        pixelList.clear();
    }

    /**
     * Returns the live list rather than a copy, so a later clearCollectedPixels also empties a
     * list the caller still holds.
     */
    public List<Pair<TrackerSection,String>> getCollectedPixels() {
        return pixelList;
    }
}
