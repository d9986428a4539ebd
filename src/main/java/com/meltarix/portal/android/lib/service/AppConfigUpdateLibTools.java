package com.meltarix.portal.android.lib.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.meltarix.portal.android.lib.util.UiStringUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class checks if there is a new app config available on the server. If there is an app specific config it is pulled from a dedicated backend and
 * passed to the listeners. Checking needs to be triggered by the app.
 */
public class AppConfigUpdateLibTools {

    /** Identifier of app-specific app config block. */
    public static final String APPSPECIFICBLOCKNAME = "config";

    // Time in ms after a timeout occurs
    public static final int TIMEOUT_SOCKET = 30000;
    public static final int TIMEOUT_CONNECTION = 30000;

    private Context mContext = null;

    private String updateUrl = "";
    private String updateDefaultUrl = "";

    public AppConfigUpdateLibTools(final Context ctx, final String updateUrl, final String updateDefaultUrl) {
        mContext = ctx;
        this.updateUrl = updateUrl;
        this.updateDefaultUrl = updateDefaultUrl;
    }

    /**
     * Initiate an immediate check for app config updates. This method creates a short-lived AsyncTask to run the check off the calling thread.
     */
    public void checkForUpdatesNow(final AppSpecificConfigListener... listener) {
        AsyncTask<AppSpecificConfigListener, Void, Void> updateCheckAsyncTask = new CheckUpdateAsyncTask();
        // All of the work runs in doInBackground, so listeners are called on the background
        // thread, not the calling thread.
        updateCheckAsyncTask.execute(listener);
    }

    /**
     * Tries the language-specific URL first and the default URL only when that gives no parsed
     * JSON (I/O error, a status other than 200, or a body that will not parse). Listeners are
     * called at most once per check, and only when the JSON has a "config" block. Returns the JSON
     * from the last URL tried, or null if neither gave any.
     */
    protected JSONObject fetchUpdateInfo(final AppSpecificConfigListener... listeners) {

        Request request = new Request.Builder().url(updateUrl).build();
        JSONObject jResponse = getJSONResponse(request);

        // If the language specific config is null, we read the default config
        if (jResponse != null) {
            if (listeners != null && listeners.length > 0 && jResponse.has(APPSPECIFICBLOCKNAME)) {
                informListeners(jResponse, listeners);
            }
        } else {
            Timber.i("APPCONFIG update check, got no response from server on language specific url " + updateUrl + " , trying default-url instead "
                    + updateDefaultUrl);
            request = new Request.Builder().url(updateDefaultUrl).build();
            jResponse = getJSONResponse(request);
            if (jResponse != null && listeners != null && listeners.length > 0 && jResponse.has(APPSPECIFICBLOCKNAME)) {
                informListeners(jResponse, listeners);
            }

        }
        return jResponse;
    }

    /**
     * Each listener receives the "config" object. A JSONException, for example when "config" is
     * not an object, is logged and ends the loop, so the remaining listeners are not called.
     */
    protected void informListeners(final JSONObject jResponse, final AppSpecificConfigListener... listeners) {
        try {
            if (listeners != null && listeners.length > 0 && jResponse.has(APPSPECIFICBLOCKNAME)) {
                for (AppSpecificConfigListener appSpecificConfigListener : listeners) {
                    appSpecificConfigListener.forceUpdateConfigReceived(jResponse.getJSONObject(APPSPECIFICBLOCKNAME));
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "Error informing listeners");
        }
    }

    private boolean isNetworkConnected() {

        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // A roaming connection counts as no connection, so no check is made while roaming.
        return netInfo != null && !netInfo.isRoaming() && netInfo.isConnectedOrConnecting();
    }

    private String getStringResponse(final Request request) {
        String stringResponse = null;
        try {
            // A new client with 30-second connect, write and read timeouts is built for every
            // request.
            OkHttpClient statelessOkHttpClient = new OkHttpClient();
            statelessOkHttpClient.setConnectTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
            statelessOkHttpClient.setWriteTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS);
            statelessOkHttpClient.setReadTimeout(TIMEOUT_SOCKET, TimeUnit.MILLISECONDS);
            // Redirects are not followed, so a 3xx status takes the non-200 branch and the result
            // is null.
            statelessOkHttpClient.setFollowRedirects(false);

            Response response = statelessOkHttpClient.newCall(request).execute();
            try {
                if (response.code() == 200) {
                    stringResponse = IOUtils.toString(response.body().byteStream());
                } else {
                    Timber.i("APPCONFIG: response = " + UiStringUtils.toString(response.code()));
                }
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            Timber.e("APPCONFIG While contacting update server. " + e);
        }

        return stringResponse;
    }

    private JSONObject getJSONResponse(final Request request) {
        JSONObject jResponse = null;

        String response = getStringResponse(request);
        if (response != null) {
            // Retry parsing while skipping up to four leading characters
            for (int i = 0; i < 5 && i <= response.length(); i++) {
                try {
                    jResponse = new JSONObject(response.substring(i));
                    break;
                } catch (JSONException e) {
                    Timber.e(e, "APPCONFIG JSONException when parsing JSON.");
                    Timber.v(response);
                }
            }
        }
        return jResponse;
    }

    /**
     * The AsyncTask that does the checking in the background and passes the result to the listeners.
     */
    protected final class CheckUpdateAsyncTask extends AsyncTask<AppSpecificConfigListener, Void, Void> {

        @Override
        protected Void doInBackground(final AppSpecificConfigListener... listeners) {

            try {
                // Every exception is caught here, so a failed check is only logged and never
                // escapes the background task.
                if (isNetworkConnected()) {
                    fetchUpdateInfo(listeners);
                } else {
                    Timber.i("APPCONFIG update check cancelled, lacking network connection");
                }
            } catch (ClassCastException e) {
                Timber.e(e, "APPCONFIG Cast error ");
            } catch (IllegalArgumentException e) {
                Timber.e(e, "APPCONFIG URL invalid or no update file ");
            } catch (Exception e) {
                Timber.e(e, "APPCONFIG unexpected exception that would otherwise not be logged and crash our app ");
            }
            return null;
        }
    }

    /**
     * The listener to receive the app-specific config block with one method (forceUpdateConfigReceived).
     */
    public interface AppSpecificConfigListener {
        void forceUpdateConfigReceived(JSONObject config);
    }

}
