/*
 * Builds a JSON string describing the device and user tier for magazine requests. It holds the API
 * level, app version, active network name, screen pixels, a fixed platform value,
 * device/model/product, orientation and whether the user pays. Display metrics and the targeting
 * helper are taken from the Context at construction; network, orientation and paying status are
 * read on each call.
 */
package com.meltarix.portal.magazine;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.melletix.k9.BuildConfig;
import com.meltarix.portal.android.lib.ads.DeviceTargetingHelper;
import com.meltarix.portal.k9ui.utils.PaymailManager;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DeviceInfoCreator {

    private static final String APPVERS_INFO = "appvers";
    private static final String APILEVEL_INFO = "apilevel";
    private static final String NET_INFO = "net";
    private static final String SCREENSIZEWIDTH_INFO = "screensizewidth";
    private static final String SCREENSIZEHEIGHT_INFO = "screensizeheight";
    private static final String PLATFORM_INFO = "d";
    private static final String DEVICE_INFO = "hw";
    private static final String ORIENTATION_INFO = "orientation";
    private static final String USERLEVEL_INFO = "userlevel";

    private static final String USER_LEVEL_INFO_PAY = "pay";
    private static final String USER_LEVEL_INFO_FREE = "free";

    private static final String PLATFORM_VALUE = "android";


    private final DeviceTargetingHelper deviceTargetingHelper;
    /**
     * Read once in the constructor; width and height are taken from this object on each call.
     */
    private final DisplayMetrics metrics;

    public DeviceInfoCreator(final Context context) {
        metrics = context.getResources().getDisplayMetrics();
        this.deviceTargetingHelper = new DeviceTargetingHelper(context);
    }

    public String getDeviceInfosForMagazine() {

        final JSONObject deviceHeaderJson = new JSONObject();
        // On a JSONException the entries added so far are kept, and the partial object is still
        // returned.
        try {
            deviceHeaderJson.put(APILEVEL_INFO, Build.VERSION.SDK_INT);

            deviceHeaderJson.put(APPVERS_INFO, BuildConfig.VERSION_NAME);

            deviceHeaderJson.put(NET_INFO, deviceTargetingHelper.getActiveNetworkName());

            // Screen sizes are sent as strings while apilevel stays a number; for example, a 1080
            // by 1920 screen gives "1080" and "1920".
            deviceHeaderJson.put(SCREENSIZEWIDTH_INFO, String.valueOf(metrics.widthPixels));

            deviceHeaderJson.put(SCREENSIZEHEIGHT_INFO, String.valueOf(metrics.heightPixels));

            deviceHeaderJson.put(PLATFORM_INFO, PLATFORM_VALUE);

            // hw joins three Build fields with single spaces.
            deviceHeaderJson.put(DEVICE_INFO, Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT);

            deviceHeaderJson.put(ORIENTATION_INFO, deviceTargetingHelper.getOrientation());

            // userlevel is pay for a paying customer and free otherwise.
            deviceHeaderJson.put(USERLEVEL_INFO, PaymailManager.isPayingCustomer() ? USER_LEVEL_INFO_PAY : USER_LEVEL_INFO_FREE);

        } catch (JSONException e) {
            Timber.e(e, "Error creating device info json");
        }

        return deviceHeaderJson.toString();
    }
}
