/*
 * Base for the trackers. It declares the tracking entry points as abstract methods and supplies
 * shared logic built on submitPixel. Subclasses decide what submitPixel does, while trackMailList
 * and performTrustedMailTracking build a section and labels and hand them to it. A process-wide
 * flag makes the first mail-list pixel differ from all later ones.
 */
package com.meltarix.portal.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.melletix.k9.Account;

import timber.log.Timber;

public abstract class Tracker {

    public static final String LABEL_SRC = "src";
    /**
     * Static, so it is shared by every Tracker instance; the first trackMailList on any subclass
     * clears it for all of them.
     */
    private static boolean firstStart = true;

    /**
     * "Mail" and any unknown name map to the mail tab section. A null tabName throws
     * NullPointerException from the String switch.
     */
    public final TrackerSection getSectionByTabName(final String tabName) {
        TrackerSection trackerSection;
        switch (tabName) {
            case "News":
                trackerSection = TrackerSection.HOSTACTIVITY_TAB_SELECTED_NEWS;
                break;
            case "Messenger":
                trackerSection = TrackerSection.HOSTACTIVITY_TAB_SELECTED_MSGR;
                break;
            case "Mail":
            default:
                trackerSection = TrackerSection.HOSTACTIVITY_TAB_SELECTED_MAIL;
                break;
        }
        return trackerSection;
    }

    /**
     * The first call in the process sends MAILLIST_FIRST and later calls send MAILLIST, both with
     * the same labels.
     */
    public final void trackMailList() {
        if (firstStart) {
            firstStart = false;
            submitPixel(TrackerSection.MAILLIST_FIRST, "src=maillist");
        } else {
            submitPixel(TrackerSection.MAILLIST, "src=maillist");
        }
    }

    /**
     * Example: uuid "u1", customerId "c9" and hasSeal true give "uuid=u1&cid=c9&siegel=1". Values
     * are not URL-encoded. A null or empty uuid or customerId sends nothing, and exceptions from
     * submitPixel are logged and swallowed.
     */
    protected final void performTrustedMailTracking(final String uuid, final String customerId, final boolean hasSeal,
                                           final TrackerSection section) {
        try {
            if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(customerId)) {
                String labels = "uuid=" + uuid + "&cid=" + customerId;
                if (hasSeal) {
                    labels += "&siegel=1";
                } else {
                    labels += "&siegel=0";
                }
                submitPixel(section, labels);
            }
        } catch (Exception e) {
            Timber.w(e, "Exception while calling tracker.");
        }
    }

    public abstract void callEnhancedTracker(final String screenName, final TrackerSection trackerSection);

    public abstract void callEnhancedTracker(final String screenName, final TrackerSection trackerSection, final String labels);

    public abstract void callEnhancedTracker(final String screenName, final long accountId, final TrackerSection trackerSection);

    public abstract void callEnhancedTracker(final String screenName, final Account account, final TrackerSection trackerSection, final String labels);

    public abstract void callTracker(final TrackerSection trackerSection);

    public abstract void callTracker(final TrackerSection trackerSection, final String labels);

    public abstract void callIndexPixel(final Context context);

    public abstract void trackingTrustedMail(String uuid, String customerId, boolean hasSeal, final TrackerSection section);

    /**
     * Called by trackMailList and performTrustedMailTracking, as well as by subclasses.
     */
    protected abstract void submitPixel(final TrackerSection trackerSection, final String labels);

    public abstract void trackCustomUrl(final String trackingUrl);



}
