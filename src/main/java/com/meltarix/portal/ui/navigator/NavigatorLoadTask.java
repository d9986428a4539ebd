package com.meltarix.portal.ui.navigator;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ViewGroup;

import com.meltarix.portal.android.lib.util.Io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Loads all entries from the config URI and adds entries if they fulfill all requirements of
 * {@link NavigatorItem}. If the download fails the existing file in the Cache Directory is read.
 */
public class NavigatorLoadTask extends AsyncTask<Uri, Void, Void> {

    private static final String CACHE_FILE_NAME = "navigator.json";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. 24 hours. A cache file older than this triggers a
     * download attempt before the cache is used.
     */
    private static final int CACHE_FILE_LIFETIME = 1000 * 60 * 60 * 24;

    private final Activity activity;

    private final ViewGroup container;

    private final List<NavigatorItem> items;

    private final boolean isFreeUser;

    private File navigatorCacheFile;

    public NavigatorLoadTask(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        items = new ArrayList<>();
        // Default account should be the free one.
        isFreeUser = true;
    }

    /**
     * isPaymailer true means the user is not free, so items marked free-only are filtered out.
     */
    public NavigatorLoadTask(Activity activity, ViewGroup container, boolean isPaymailer) {
        this.activity = activity;
        this.container = container;
        items = new ArrayList<>();
        this.isFreeUser = !isPaymailer;
    }

    @Override
    protected void onPreExecute() {
        // Clear the current content view, other navigator items can exist.
        container.removeAllViews();
    }

    @Override
    protected Void doInBackground(Uri... params) {

        // params must hold two URIs, remote first and local second. Fewer than two throws
        // ArrayIndexOutOfBoundsException.
        Uri remoteConfigUri = params[0];
        Uri localConfigUri = params[1];
        JSONArray views = readConfig(remoteConfigUri);

        // If the remoteConfigUri failed then try the local config.
        if (views == null) {
            // Both calls share one cache file. While that file exists and is fresh, either call
            // returns its contents without using the URI.
            views = readConfig(localConfigUri);
        }

        fillParsedConfigIntoContainer(views);
        return null;
    }

    /**
     * Create {@link NavigatorItem} from the given {@link JSONArray} config and add them to the actual container if they
     * are compatible with this device.
     *
     * @param jsonArray {@link JSONArray} of the same name.
     */
    public void fillParsedConfigIntoContainer(JSONArray jsonArray) {
        // A null array means every read failed. items then stays empty, so onPostExecute leaves
        // the container empty.
        if (jsonArray != null) {
            try {
                int currentApiVersion = Build.VERSION.SDK_INT;

                // A JSONException ends the loop. Items added before the bad entry are kept and
                // shown.
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    NavigatorItem item = NavigatorItem.create(activity, jsonObject);

                    // check API level, free resp. payed account and if the item is the running app
                    if (currentApiVersion >= item.getMinimumSdkVersion()) {
                        // Free-only items are shown only to free users. Every other item passes
                        // this check.
                        if (!item.isForFreeOnly() || isFreeUser) {
                            if (!item.isRunningApp(activity)) {
                                items.add(item);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Timber.w(e, "creating navigator items");
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // TODO Improve performance, View Recycling.
        // Clear the current content view, other navigator items can exist.
        container.removeAllViews();
        // Runs on the UI thread after doInBackground has finished, so items is no longer being
        // written.
        for (NavigatorItem item : items) {
            NavigatorItemView navView = new NavigatorItemView(activity, item);
            container.addView(navView);
        }
    }

    private File getCacheFile() {
        if (navigatorCacheFile == null) {
            navigatorCacheFile = new File(NavigatorHelper.getCacheDirectory(activity), CACHE_FILE_NAME);
        }
        return navigatorCacheFile;
    }

    /**
     * If the cache file exist and older than 24 hours download the config. If the cache file doesn't exist
     * download the config. If the download or the json parsing failed read the cache file.
     *
     * @param configUrl {@link Uri} pointing to the json file on the server.
     * @return {@link JSONArray} containing the configuration.
     */
    private JSONArray readConfig(Uri configUrl) {

        JSONArray views = null;
        File cacheFile = getCacheFile();
        if (!cacheFile.exists()) {
            return downloadConfig(configUrl);
        } else if (cacheFile.lastModified() + CACHE_FILE_LIFETIME < System.currentTimeMillis()) {

            // Could be that the server is not reachable. So this could be a problem.
            views = downloadConfig(configUrl);
            if (views != null) {
                // In case the config could be downloaded return it,
                // no need to read the local file.
                return views;
            }
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(cacheFile);

            // The whole file is read into one buffer sized by its length.
            byte[] encodedBytes = new byte[(int) cacheFile.length()];
            fis.read(encodedBytes);

            views = new JSONArray(new String(encodedBytes, "UTF-8"));
        } catch (IOException ex) {
            Timber.w(ex, "reading cache file");
        } catch (JSONException e) {
            Timber.w(e, "parsing cache file");
        } finally {
            Io.closeQuietly(fis);
        }
        return views;
    }

    /**
     * Downloads the given config from the URL and returns it as {@link JSONArray}. If the config is saved on the server
     * with http scheme and not with https then save the config file.
     *
     * @param configUrl {@link Uri} pointing to the json file on the server.
     */
    private JSONArray downloadConfig(Uri configUrl) {
        JSONArray views = null;
        try {
            byte[] configBytes = NavigatorHelper.retrieveBytes(activity, configUrl);

            // Parsing happens before saving. Bytes that are not a valid JSON array are never
            // written to the cache.
            views = new JSONArray(new String(configBytes, "UTF-8"));

            // Only downloads with the http scheme are written to the cache. A URI without a scheme
            // throws here, is caught below, and yields null.
            if (configUrl.getScheme().equals("http")) {
                NavigatorHelper.saveToFile(getCacheFile(), configBytes);
            }
        } catch (JSONException e) {
            Timber.w(e, "JSONException during parsing configuration");
        } catch (Exception e) {
            Timber.w(e, "Exception during downloading configuration");
        }
        return views;
    }
}
