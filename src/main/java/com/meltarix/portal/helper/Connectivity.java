/*
 * Reads the device's build name and the active network through ConnectivityManager to describe
 * them as text and to judge whether the connection is fast. isConnectedFast and getConnectionType
 * share getNetworkInfo, and both treat no active network, or one not connected, as no connection.
 */
package com.meltarix.portal.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Describes the device and its network connection for the timing log.
 */
public final class Connectivity {

    private Connectivity() {
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids naming the maker twice: manufacturer "abc" with model "abc 5" gives "abc 5",
        // while model "5" gives "abc 5". The prefix check is case-sensitive.
        if (model != null && manufacturer != null && model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Wifi and ethernet count as fast, and mobile from 3G on.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any non-mobile network type counts as fast here, not only wifi and ethernet.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            // These subtypes are 2G-era or unknown and count as slow; every subtype not listed
            // counts as fast.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /**
     * For example "WIFI" or "MOBILE LTE"; "none" without a connection.
     */
    public static String getConnectionType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.getTypeName() + " " + info.getSubtypeName();
        }
        return info.getTypeName();
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager service is treated like having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
