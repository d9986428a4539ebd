/*
 * Sends the mail app's tracking events to analytics and to four pixel endpoints. An entry point
 * may first pass an "event.*" section to the app's AnalyticsTracker. It then queues the pixel on a
 * single-thread executor, which calls the toast, brain, trop and InfOnline endpoints in that order
 * and then starts the TrackerCommon worker. Calls without an account use the first configured
 * account, if there is one. The index pixel is throttled through lastCall, and custom URLs go
 * straight onto TrackerCommon's work queue.
 */
package com.meltarix.portal.tracking;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.tracking.TrackerCommon;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class MailTracker extends Tracker {

    /**
     * 1000 * 60 * 20 = 1,200,000 ms, the twenty minutes between index pixels.
     */
    private static final long TRACK_INTERVAL = 1000 * 60 * 20;
    /**
     * The dot is escaped because String.split takes a regular expression.
     */
    private static final String EVENT_DIVIDER_REGEX = "\\.";
    private static final String EVENT_STRING = "event";
    public static final String LABEL_STATUS = "status";
    public static final String LABEL_EXCEPTION_TYPE = "LABEL_EXCEPTION_TYPE";
    public static final String LABEL_ATTACHMENT_TYPE = "attachmenttype";

    /**
     * Starts at 0, so the first callIndexPixel always passes the interval check. Only calls that
     * actually send update it.
     */
    private long lastCall = 0;

    /**
     * One worker thread runs queued tasks one at a time in submission order, so one round of
     * endpoint calls never overlaps another.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    private TrackerEndpoint toastDisplayingEndpoint = new ToastDisplayingEndpoint();
    private TrackerEndpoint brainEndpoint = new BrainEndpoint();
    private TrackerEndpoint tropEndpoint = new TropEndpoint();
    private TrackerEndpoint infOnlineEndpoint = new InfOnlineEndpoint();

    @Override
    public void callEnhancedTracker(final String screenName, final TrackerSection trackerSection) {
        callEnhancedTracker(screenName, trackerSection, null);
    }

    @Override
    public void callEnhancedTracker(final String screenName, final TrackerSection trackerSection, final String labels) {
        // This overload does not take an account; submitPixel attributes the pixel to the first
        // configured account.
        submitToAnalytics(screenName, trackerSection, labels);
        submitPixel(trackerSection, labels);
    }

    @Override
    public void callEnhancedTracker(final String screenName, final long accountId, final TrackerSection trackerSection) {
        Preferences preferences = Preferences.getPreferences(MailApplication.app);
        Account account = preferences.getAccount(accountId);
        callEnhancedTracker(screenName, account, trackerSection, null);
    }

    @Override
    public void callEnhancedTracker(final String screenName, final Account account, final TrackerSection trackerSection,
                                    final String labels) {
        submitToAnalytics(screenName, trackerSection, labels);
        // Unlike the overload above, this one attributes the pixel to the given account instead of
        // the first configured one.
        callTrackerInBackground(MailApplication.app, account, trackerSection, labels);
    }

    /**
     * Example: the brain section "event.mail.open.detail" splits into [event, mail, open, detail]
     * and is sent with category "mail" and event name "open.detail". A section with fewer than
     * three parts, or whose first part is not "event", sends no analytics event.
     */
    private void submitToAnalytics(final String screenName, final TrackerSection trackerSection, final String labels) {
        final AnalyticsTracker analyticsTracker = MailApplication.app.getAnalyticsTracker();
        if(analyticsTracker.isRequired()) {
            final String[] splittedPixel = splitPixelSections(trackerSection);
            if (splittedPixel.length >= 3 && splittedPixel[0].equals(EVENT_STRING)) {
                analyticsTracker.setScreenName(screenName);
                // Labels are passed as the third createEvent argument only when present.
                if(labels != null) {
                    analyticsTracker.send(analyticsTracker.createEvent(splittedPixel[1], buildEvent(splittedPixel), labels));
                } else {
                    analyticsTracker.send(analyticsTracker.createEvent(splittedPixel[1], buildEvent(splittedPixel)));
                }
            }
        }
    }

    private String[] splitPixelSections(final TrackerSection trackerSection) {
        return trackerSection.getBrainPixelSection().split(EVENT_DIVIDER_REGEX);
    }

    /**
     * Joins the parts from index 2 onward with dots. With exactly three parts the result is just
     * the third part, for example "open".
     */
    private String buildEvent(final String[] splittedPixel) {
        StringBuilder builder = new StringBuilder();
        for (int i = 2; i < splittedPixel.length; i++) {
            builder.append(splittedPixel[i]);
            if(i < splittedPixel.length - 1) {
                builder.append(".");
            }
        }
        return builder.toString();
    }

    @Override
    public void callTracker(final TrackerSection trackerSection) {
        submitPixel(trackerSection, null);
    }

    @Override
    public void callTracker(final TrackerSection trackerSection, final String labels) {
        submitPixel(trackerSection, labels);
    }

    @Override
    public void callIndexPixel(final Context context) {
        final Preferences preferences = Preferences.getPreferences(context);
        final Account[] accounts = preferences.getAccounts();
        // The labels are built from all accounts, but the pixel is attributed to the first
        // account. With no accounts, both account and labels are null.
        if (accounts.length > 0) {
            final String labels = TrackerSection.INDEX.createParameters(accounts);
            intervalCall(context, accounts[0], TrackerSection.INDEX, labels);
        } else {
            intervalCall(context, null, TrackerSection.INDEX, null);
        }
    }

    /**
     * Example: the last send was at time t. A call at t plus 10 min is dropped, and so is one at
     * exactly t plus 20 min, because the check is strict. A call at t plus 20 min plus 1 ms sends
     * and moves lastCall forward.
     */
    private void intervalCall(final Context context, final Account account, final TrackerSection section, final String labels) {
        long currentCallTime = System.currentTimeMillis();
        if (lastCall + TRACK_INTERVAL < currentCallTime) {
            callTrackerInBackground(context, account, section, labels);
            lastCall = currentCallTime;
        }
    }

    @Override
    public void trackingTrustedMail(final String uuid, final String customerId, final boolean hasSeal,
                                           final TrackerSection section) {
        // This task only builds the labels. performTrustedMailTracking then calls submitPixel,
        // which queues a second task that runs the endpoints.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                performTrustedMailTracking(uuid, customerId, hasSeal, section);
            }
        });
    }

    @Override
    protected void submitPixel(final TrackerSection trackerSection, final String labels) {
        Preferences preferences = Preferences.getPreferences(MailApplication.app);
        // If reading the accounts fails, the pixel is dropped and the failure is logged only at
        // debug level.
        try {
            final Account[] accounts = preferences.getAccounts();
            Account firstAccount = null;
            if (accounts.length > 0) {
                firstAccount = accounts[0];
            }
            callTrackerInBackground(MailApplication.app, firstAccount, trackerSection, labels);
        } catch (Exception e) {
            Timber.d(e, "can not call tracker.");
        }
    }

    /**
     * The endpoints run in a fixed order inside one task. An exception from one of them skips the
     * remaining endpoints and the worker start for that task and is logged as a warning. Later
     * tasks still run.
     */
    private void callTrackerInBackground(final Context context, final Account account, final TrackerSection section, final String labels) {
        executor.submit(new Runnable() {
            public void run() {
                try {
                    toastDisplayingEndpoint.submitPixel(context, account, section, labels);
                    brainEndpoint.submitPixel(context, account, section, labels);
                    tropEndpoint.submitPixel(context, account, section, labels);
                    infOnlineEndpoint.submitPixel(context, account, section, labels);
                    // Called once per task, after all four endpoints have returned.
                    TrackerCommon.spawnWorkerThead(MailApplication.app);
                } catch (Exception e) {
                    Timber.w(e, "Tracking-preparations failed -> catched");
                }
            }
        });
    }

    @Override
    public void trackCustomUrl(final String trackingUrl) {
        if (trackingUrl != null) {
            try {
                TrackerCommon.addToWorkQueue(new URI(trackingUrl));
                TrackerCommon.spawnWorkerThead(MailApplication.app);
            } catch (URISyntaxException e) {
                Timber.e(e, "Tracking-preparations failed ");
            }
        }
    }
}
