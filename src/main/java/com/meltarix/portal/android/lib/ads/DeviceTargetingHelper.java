/*
 * Gathers device facts for ad targeting and returns them as string pairs from
 * createDeviceTargetingMap. Telephony and connectivity values are read from system services on
 * each call, and orientation comes from the current configuration. Screen size and density come
 * from display metrics captured once in the constructor.
 */
package com.meltarix.portal.android.lib.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * This helper computes the targeting options from the device.
 */
public class DeviceTargetingHelper {
	/**
	 * These values are the map keys built by createDeviceTargetingMap, so changing one changes the
	 * keys callers receive.
	 */
	public static final String TARGETING_DEVICE_BRAND = "deviceBrand";
	public static final String TARGETING_DEVICE_MODEL = "deviceModel";
	public static final String TARGETING_DEVICE_OPERATOR = "carrierName";
	public static final String TARGETING_DEVICE_NETWORK_TYPE = "radioAccessTechnology";
	public static final String TARGETING_DEVICE_ROAMING = "roaming";
	public static final String TARGETING_DEVICE_ORIENTATION = "orient";
	public static final String TARGETING_DEVICE_WIDTH = "width";
	public static final String TARGETING_DEVICE_HEIGHT = "height";
	public static final String TARGETING_DEVICE_DENSITY = "density";
	public static final String TARGETING_DEVICE_API_LEVEL = "apilevel";

	private static final String ORIENTATION_PORTRAIT_VALUE = "p";
	private static final String ORIENTATION_LANDSCAPE_VALUE = "l";

    private Context context;
	private final DisplayMetrics metrics;

	public DeviceTargetingHelper(Context context) {
        // The application context is kept so the helper does not hold on to an activity.
        this.context = context.getApplicationContext();
		// Metrics are read once here, so width, height and density reflect the moment of
		// construction, including the orientation at that time. getOrientation, by contrast, reads
		// the current value on each call.
		metrics = context.getResources().getDisplayMetrics();
	}

	public String getSimOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is reported only when the SIM is ready; a missing or locked SIM gives
        // "unknown".
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return telephonyManager.getSimOperatorName();
        } else {
            return "unknown";
        }
    }

    public boolean isRoaming() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming counts only with a ready SIM, so a device without one reports false.
        return (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY && telephonyManager.isNetworkRoaming());
    }

    public String getNetworkType() {
        TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only five radio types are named. Every other type, HSPA included, maps to "UNKNOWN", and
        // UMTS is labelled "3G".
        switch (teleMgr.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return "EDGE";
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return "GPRS";
        case TelephonyManager.NETWORK_TYPE_LTE:
            return "LTE";
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return "3G";
        default:
            return "UNKNOWN";
        }
    }

    public String getOrientation() {
        int orientation = context.getResources().getConfiguration().orientation;
        // Orientations other than portrait or landscape stay "unknown".
        String result = "unknown";
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            result = ORIENTATION_PORTRAIT_VALUE;
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            result = ORIENTATION_LANDSCAPE_VALUE;
            break;
        }
        return result;
    }

    public String getActiveNetworkName() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns "NONE" when no network is active. This method's value is not part of the
        // targeting map.
        return activeNetwork != null ? activeNetwork.getTypeName() : "NONE";
    }

	/**
	 * Inserts all device targeting options into a map.
	 *
	 * @return all device targeting in a map
	 */
    public Map<String, String> createDeviceTargetingMap() {
        Map<String, String> deviceTargetingMap = new HashMap<String, String>();
        deviceTargetingMap.put(TARGETING_DEVICE_BRAND, Build.BRAND);
        deviceTargetingMap.put(TARGETING_DEVICE_MODEL, Build.MODEL);
        deviceTargetingMap.put(TARGETING_DEVICE_OPERATOR, getSimOperatorName());
        deviceTargetingMap.put(TARGETING_DEVICE_NETWORK_TYPE, getNetworkType());
        // Booleans and numbers are stored as text, for example "true" for roaming or "480" for a
        // 480-pixel width.
        deviceTargetingMap.put(TARGETING_DEVICE_ROAMING, String.valueOf(isRoaming()));
        deviceTargetingMap.put(TARGETING_DEVICE_ORIENTATION, getOrientation());
		deviceTargetingMap.put(TARGETING_DEVICE_WIDTH, String.valueOf(metrics.widthPixels));
		deviceTargetingMap.put(TARGETING_DEVICE_HEIGHT, String.valueOf(metrics.heightPixels));
		deviceTargetingMap.put(TARGETING_DEVICE_DENSITY, String.valueOf(metrics.densityDpi));
		deviceTargetingMap.put(TARGETING_DEVICE_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
        return deviceTargetingMap;
    }
}
