/*
 * Builds a tracking URI from the configured base URL, adding the section's pixel name, an optional
 * accounts map made by the section from all configured accounts, and optional labels. The finished
 * URI is handed to the shared work queue, which sends it later. Sections without a pixel name send
 * nothing.
 */
package com.meltarix.portal.tracking;

import android.content.Context;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.tracking.TrackerCommon;

import java.net.URI;

import timber.log.Timber;

/**
 * Sends the BrainPixel of a section: the pixel name, the given labels and the map of the
 * configured accounts, queued for the tracking worker.
 */
public class BrainEndpoint implements TrackerEndpoint {

    @Override
    public void submitPixel(Context context, Account account, TrackerSection trackerSection, String labels)
            throws Exception {
        // Sections that have no pixel name are silently skipped.
        if (trackerSection.getBrainPixelSection() == null) {
            return;
        }
        Uri.Builder builder = Uri.parse(context.getString(R.string.brain_tracking_url)).buildUpon()
                .appendQueryParameter("pixel", trackerSection.getBrainPixelSection());
        // The section builds the map from all configured accounts, not just the given one; null
        // leaves the parameter out.
        String accountMap = trackerSection.createParameters(Preferences.getPreferences(context).getAccounts());
        if (accountMap != null) {
            builder.appendQueryParameter("accounts", accountMap);
        }
        // Null labels leave the parameter out, so the URI has only pixel and possibly accounts.
        if (labels != null) {
            builder.appendQueryParameter("labels", labels);
        }
        // The conversion to java.net.URI can throw URISyntaxException, which reaches the caller
        // through the throws clause.
        URI uri = new URI(builder.build().toString());
        Timber.d("Brain Tracking: " + uri);
        // Only queued here; the request is made by the tracking worker.
        TrackerCommon.addToWorkQueue(uri);
    }
}
