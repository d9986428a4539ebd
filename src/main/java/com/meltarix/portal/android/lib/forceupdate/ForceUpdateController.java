/*
 * Decides when to fetch the update configuration and when to show the prompt, keeping all state in
 * ForceUpdateStorage. check downloads the response list when forced or once the stored refresh
 * time has passed, picks the entry matching versionCode and stores it. It then reads back the
 * stored entry for this version and starts ForceUpdateActivity if shouldDisplay agrees. Hard
 * updates show on every check, soft ones at most once per delayPeriod.
 */
package com.meltarix.portal.android.lib.forceupdate;

import android.content.Context;
import android.content.Intent;

import com.squareup.okhttp.internal.http.RequestException;
import com.meltarix.portal.android.lib.forceupdate.network.ForceUpdateBackend;
import com.meltarix.portal.android.lib.forceupdate.network.ForceUpdateResponse;
import com.meltarix.portal.android.lib.network.JacksonConverter;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

import timber.log.Timber;

public class ForceUpdateController {

    private final String urlLastPath;
    private final String urlEndpoint;
    private final int versionCode;
    private final ForceUpdateBackend forceUpdateBackend;
    private final long delayPeriod;
    private final long refreshPeriod;
    private Context context;
    protected ForceUpdateStorage forceUpdateStorage;

    public ForceUpdateController(final Context context, final String endpoint, final int versionCode, final long delayPeriod, final long refreshPeriod) {
        this(
                context,
                endpoint,
                versionCode,
                delayPeriod,
                refreshPeriod,
                initializeRetrofit(getUrlEndpoint(endpoint))
        );
    }

    public ForceUpdateController(final Context context, final String endpoint, final int versionCode, final long delayPeriod, final long refreshPeriod, final ForceUpdateBackend forceUpdateBackend) {
        // An application context is kept, which is why the prompt intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.versionCode = versionCode;
        this.delayPeriod = delayPeriod;
        this.refreshPeriod = refreshPeriod;
        this.urlEndpoint = getUrlEndpoint(endpoint);

        final int lastPathSlashIndex = endpoint.lastIndexOf('/');
        this.urlLastPath = endpoint.substring(lastPathSlashIndex + 1);

        this.forceUpdateBackend = forceUpdateBackend;
        this.forceUpdateStorage = new ForceUpdateStorage(this.context);

    }

    /**
     * Cuts at the last '/': for a/b/c.json this gives the base URL a/b, while the constructor
     * keeps c.json as the request path. Without a '/', substring(0, -1) throws
     * StringIndexOutOfBoundsException, so both constructors require one.
     */
    private static String getUrlEndpoint(final String endpoint) {
        return endpoint.substring(0, endpoint.lastIndexOf('/'));
    }

    public void check() {
        check(false);
    }

    /**
     * The download runs on the calling thread, so this blocks until the request finishes or fails.
     */
    public void check(final boolean forceRefresh) {
        Timber.d("executing ForceUpdate#check(" + forceRefresh + ")");

        final long nextCheck = forceUpdateStorage.getNextUpdateRefreshTime();

        // The stored refresh time defaults to 0, so the first check, or any check after storage
        // was cleared, downloads.
        final boolean refreshed = forceRefresh || System.currentTimeMillis() > nextCheck;
        if (refreshed) {
            refreshForceUpdate();
        }

        // Null when nothing is stored, when the stored range does not match versionCode, or when
        // don't-show-again is set; a failed download leaves the earlier entry in place.
        final ForceUpdateResponse forceUpdate = forceUpdateStorage.getForceUpdateResponse(versionCode);

        if (shouldDisplay(forceUpdate)) {
            startForceUpdateActivity(forceUpdate);
            // The refresh time only moves forward when a prompt is shown after a download.
            // Otherwise every check after it has passed downloads again.
            if (refreshed) {
                forceUpdateStorage.setNextUpdateRefreshTime(System.currentTimeMillis() + refreshPeriod);
            }
        }
    }

    /**
     * Not a pure query: a due soft update pushes the next soft display to now plus delayPeriod, so
     * with 86,400,000 ms a soft prompt shown at time T is suppressed until T plus one day. Hard
     * updates ignore that time.
     */
    protected boolean shouldDisplay(final ForceUpdateResponse forceUpdate) {
        final long nextDisplayTime = forceUpdateStorage.getNextSoftDisplayTime();
        boolean needDisplaying = false;

        if (forceUpdate != null) {
            final boolean softUpdateAndDateReached = forceUpdate.getUpdate().getType().equals(ForceUpdateResponse.SOFT) && (System.currentTimeMillis() > nextDisplayTime);

            if (softUpdateAndDateReached) {
                forceUpdateStorage.setNextSoftDisplayTime(System.currentTimeMillis() + delayPeriod);
            }

            needDisplaying = softUpdateAndDateReached || forceUpdate.getUpdate().getType().equals(ForceUpdateResponse.HARD);
        }

        return needDisplaying;
    }

    private ForceUpdateResponse refreshForceUpdate() {
        final List<ForceUpdateResponse> forceUpdateResponses = downloadForceUpdate();
        // A failed download returns before storage is touched, so the stored entry and timers stay
        // as they were.
        if (forceUpdateResponses == null) {
            return null;
        }
        final ForceUpdateResponse matchedForceUpdate = ForceUpdateResponse.getMatchingResponse(forceUpdateResponses, versionCode);

        // A null match makes insertNewUpdate clear storage; a different match replaces the stored
        // entry.
        forceUpdateStorage.insertNewUpdate(matchedForceUpdate);

        return matchedForceUpdate;
    }

    private List<ForceUpdateResponse> downloadForceUpdate() {
        List<ForceUpdateResponse> forceUpdate;

        try {
            Timber.d("downloading forceUpdateConfig from: " + urlEndpoint + "/" + urlLastPath);
            forceUpdate = forceUpdateBackend.getForceUpdate(urlLastPath);
        } catch (final RetrofitError | RequestException e) {
            Timber.i(e, "Could not download JSON for forceUpdate");
            forceUpdate = null;
        }

        return forceUpdate;
    }

    private static ForceUpdateBackend initializeRetrofit(final String endpoint) {
        final RestAdapter updateRetrofitAdapter = new RestAdapter.Builder()
                .setClient(new OkClient())
                .setEndpoint(endpoint)
                .setConverter(new JacksonConverter())
                .build();

        return updateRetrofitAdapter.create(ForceUpdateBackend.class);
    }

    private void startForceUpdateActivity(final ForceUpdateResponse forceUpdateResponse) {
        final Intent showUpdateIntent = new Intent(context, ForceUpdateActivity.class);
        showUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showUpdateIntent.putExtra(ForceUpdateActivity.EXTRA_UPDATE_TYPE, forceUpdateResponse.getUpdate().getType());
        showUpdateIntent.putExtra(ForceUpdateActivity.EXTRA_UPDATE_TEXT, forceUpdateResponse.getUpdate().getText());

        // The title extra is left out when null, so the activity falls back to its default title
        // string.
        if (forceUpdateResponse.getUpdate().getTitle() != null) {
            showUpdateIntent.putExtra(ForceUpdateActivity.EXTRA_UPDATE_TITLE, forceUpdateResponse.getUpdate().getTitle());
        }

        Timber.d("starting ForceUpdateActivity");
        context.startActivity(showUpdateIntent);
    }
}
