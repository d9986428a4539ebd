/*
 * Sends usage reports for brochures to the brochure service. Each track method builds a GET URI,
 * via build for the service's own counters or unchanged for the brochure's tracking bugs, and send
 * queues it on a single background thread. There the request goes out with the client's http
 * client, so reports leave in the order they were made and never block the caller. The answer body
 * is discarded and errors end up in the log only.
 */
package com.meltarix.portal.android.lib.marktjagd;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports brochure usage to the brochure service: GET &lt;baseUrl&gt;/tracking/&lt;kind&gt; with the
 * brochure, page, user, region and zip code as query parameters, plus the brochure's own tracking
 * bugs as they are. Requests go through the client's http client (same credentials) one after the
 * other on a background thread; failures are only logged.
 */
public class MarktJagdTracker {

    private final MarktJagdClient client;
    private final String userId;
    private final String region;
    private final ZipCode zipCode;
    /**
     * One worker thread, so requests run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MarktJagdTracker(Context context, MarktJagdClient client, String userId, String region, ZipCode zipCode) {
        this.client = client;
        this.userId = userId;
        this.region = region;
        this.zipCode = zipCode;
    }

    public void trackOpenImpression(Context context, BrochureResult brochure, String baseUrl) {
        // Open and store impressions are always reported with page 0.
        send(build(baseUrl, "open", brochure, 0).build());
    }

    public void trackShowImpression(Context context, BrochureResult brochure, String baseUrl, int page) {
        send(build(baseUrl, "show", brochure, page).build());
    }

    public void trackStoreImpression(Context context, BrochureResult brochure, String baseUrl) {
        send(build(baseUrl, "store", brochure, 0).build());
    }

    public void trackShowDuration(Context context, BrochureResult brochure, int page, int duration) {
        // Duration and UIM events use MarktJagdClient.baseUrl instead of a caller-supplied base
        // URL.
        send(build(MarktJagdClient.baseUrl, "duration", brochure, page)
                .appendQueryParameter("duration", String.valueOf(duration)).build());
    }

    public void trackUimEvent(Context context, int eventId, BrochureResult brochure, int page, int pageDuration) {
        send(build(MarktJagdClient.baseUrl, "uim", brochure, page)
                .appendQueryParameter("event", String.valueOf(eventId))
                .appendQueryParameter("duration", String.valueOf(pageDuration)).build());
    }

    public void trackSingleUrl(Context context, String url) {
        send(Uri.parse(url));
    }

    private Uri.Builder build(String baseUrl, String kind, BrochureResult brochure, int page) {
        return Uri.parse(baseUrl + "/tracking/" + kind).buildUpon()
                .appendQueryParameter("brochure_id", String.valueOf(brochure.getBrochureId()))
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("user", userId)
                .appendQueryParameter("region", region)
                .appendQueryParameter("zipcode", zipCode.getTitle());
    }

    private void send(final Uri uri) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute() blocks, which is fine here because it runs on the executor thread
                    // and not the caller's.
                    Response response = client.getHttpClient().newCall(new Request.Builder().url(uri.toString()).build()).execute();
                    // The body is closed unread to release the connection; leaving it open would
                    // keep the connection from being reused.
                    response.body().close();
                    // Error status codes are logged only; the report is not retried.
                    if (response.code() >= 400) {
                        Log.w(MarktJagdClient.LOG_TAG, "Tracking answered " + response.code() + " for " + uri);
                    }
                } catch (IOException | RuntimeException e) {
                    Log.w(MarktJagdClient.LOG_TAG, "Tracking failed for " + uri, e);
                }
            }
        });
    }
}
