/*
 * Collects tracking events into one growing URL and hands the finished URL back to the caller when
 * it is ready to send. A base URL is built from a string resource by filling its placeholders with
 * the getHashedUasId value, a timestamp, device, app version, OS level and tracking info. Each
 * event is appended as text derived relative to the batch's base timestamp. The pending URL and
 * its base time are saved to private shared preferences after each change and restored by the
 * constructor, and the public methods are synchronized around that shared state.
 */
package com.meltarix.portal.mobilemessenger.library.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

import javax.inject.Inject;

public class BatchTrackingHelper {

    public static final int BATCH_URL_LENGTH_LIMIT = 1000;
    static final String BATCHED_TRACKING = "MessengerBatchedURlSettings";
    static final String BATCHED_URL = "batchedUrl";
    static final String BATCHED_URL_BASE_TIME = "batchedUrlBaseTime";

    private static final String LOGTAG = BatchTrackingHelper.class.getSimpleName();
    private final Context context;
    private final MessengerSettings messengerSettings;
    private final TrackingInfo trackingInfo;
    private final SharedPreferences prefs;
    private final Clock clock;
    /**
     * Null when no base URL could be built or after clearBatchedUrl; while it is null, events are
     * dropped.
     */
    private volatile StringBuilder batchedUrlBuilder;
    /**
     * Start time in milliseconds of the current batch; events are encoded relative to it, so it
     * changes together with the builder.
     */
    private long baseTimestamp;

    @Inject
    public BatchTrackingHelper(
            final Context context,
            final MessengerSettings messengerSettings,
            final TrackingInfo trackingInfo,
            final Clock clock) {
        this.context = context;
        this.messengerSettings = messengerSettings;
        this.trackingInfo = trackingInfo;
        this.prefs = context.getSharedPreferences(BATCHED_TRACKING, Context.MODE_PRIVATE);
        this.clock = clock;
        // Restores a saved non-empty batch, using the current time if its base time is missing;
        // otherwise a fresh batch is started, which may leave the builder null.
        if (prefs.contains(BATCHED_URL) && !TextUtils.isEmpty(prefs.getString(BATCHED_URL, ""))) {
            batchedUrlBuilder = new StringBuilder(prefs.getString(BATCHED_URL, ""));
            baseTimestamp = prefs.getLong(BATCHED_URL_BASE_TIME, clock.currentTimeMillis());
        } else {
            generateNewBatchUrl();
        }
    }

    /**
     * Returns the completed batch URL when this event would push it past the limit, otherwise
     * null. Example: 900 buffered characters, an 80-character event and a 16-character "?t=" part
     * total 996, so the event is appended; a second such event totals 1076, so the batch is closed
     * with the send time, returned, and the event starts the new batch.
     */
    public synchronized String addEvent(final TrackingEvent event) {
        String urlToSend = null;
        if (batchedUrlBuilder != null) {
            LogUtils.d(LOGTAG, "Tracking event: " + event);
            final String sendTime = "?t=" + clock.currentTimeMillis();
            if (batchedUrlBuilder.length() +
                    event.generateDerivedEvent(baseTimestamp).length() +
                    sendTime.length() > BATCH_URL_LENGTH_LIMIT) {
                batchedUrlBuilder.append(sendTime);
                urlToSend = batchedUrlBuilder.toString();
                generateNewBatchUrl();
            }
            // Checked again because generateNewBatchUrl can yield null; the event is derived again
            // here because a new batch has a new base timestamp.
            if (batchedUrlBuilder != null) {
                batchedUrlBuilder.append(event.generateDerivedEvent(baseTimestamp));
            }
            // Saved after every event so the buffer survives a process restart; apply writes in
            // the background.
            saveUrl();
        } else {
            LogUtils.d(LOGTAG, "Data for Brain is not available yet, event is lost: " + event);
        }
        return urlToSend;
    }

    /**
     * Flushes the batch whatever its size, starts a new one and returns the flushed URL; returns
     * null when nothing is flushed.
     */
    public synchronized String getCurrentBatchedUrl() {
        final String sendTime = "?t=" + clock.currentTimeMillis();
        String urlToSend = null;
        if (batchedUrlBuilder != null) {
            //check whether we have only 'pushset'. If yes, do not generate url to send it
            if (batchedUrlBuilder.length() > 0 && !batchedUrlBuilder.toString().matches(".*pushset=\\d$")) {
                batchedUrlBuilder.append(sendTime);
                urlToSend = batchedUrlBuilder.toString();
                generateNewBatchUrl();
                saveUrl();
            }
        }
        LogUtils.v("IntervalTracking", "Found following batched URL: " + urlToSend);
        return urlToSend;
    }

    private synchronized void generateNewBatchUrl() {
        baseTimestamp = clock.currentTimeMillis();
        batchedUrlBuilder = generateBatchBaseUrlStringBuilder();
    }

    private synchronized void saveUrl() {
        final SharedPreferences.Editor editor = prefs.edit();
        // Putting a null string removes the key, so the next constructor starts a new batch.
        editor.putString(BATCHED_URL, batchedUrlBuilder == null ? null : batchedUrlBuilder.toString());
        editor.putLong(BATCHED_URL_BASE_TIME, baseTimestamp);
        editor.apply();
    }

    /**
     * Returns null when getHashedUasId gives null or the package lookup fails, which disables
     * batching for this batch.
     */
    private StringBuilder generateBatchBaseUrlStringBuilder() {
        StringBuilder stringBuilder = null;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    16384);
            final String version = info.versionName + "-" + info.versionCode;
            final String unixTsMs = String.valueOf(clock.currentTimeMillis());
            final String hid = messengerSettings.getHashedUasId();

            if (hid != null) {
                String baseUrl = context.getString(R.string.brainpixel_tracking_base_url);
                final String countryCode = trackingInfo.getCountryCode();
                final String locale = trackingInfo.getLocale();
                final String signUpDate = trackingInfo.getSignUpDate();

                // Null country, locale and sign-up values become empty strings; the other
                // placeholders are always replaced.
                baseUrl = baseUrl.replace("{HID}", hid)
                        .replace("{UNIXMSTS}", unixTsMs)
                        .replace("{DEVICE}", Build.DEVICE)
                        .replace("{VERSION}", version)
                        .replace("{OS}", String.valueOf(Build.VERSION.SDK_INT))
                        .replace("{COUNTRY}", countryCode == null ? "" : countryCode)
                        .replace("{LOCALE}", locale == null ? "" : locale)
                        .replace("{NUMBER_CONTACTS}", String.valueOf(trackingInfo.getNumberOfContacts()))
                        .replace("{SIGN_UP}", signUpDate == null ? "" : signUpDate);

                stringBuilder = new StringBuilder(baseUrl);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(LOGTAG, "error retrieving version info");
        }
        return stringBuilder;
    }

    /**
     * The builder then stays null, so addEvent drops events and getCurrentBatchedUrl returns null
     * for the rest of this instance's life.
     */
    public synchronized void clearBatchedUrl() {
        prefs.edit().clear().apply();
        batchedUrlBuilder = null;
    }
}
