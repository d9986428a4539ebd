/*
 * Answers questions about the device's active network, which each method gets from
 * ConnectivityManager.getActiveNetworkInfo. With no active network the boolean checks return false
 * and getNetworkConnectionType returns -1.
 */
package com.meltarix.portal.android.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@SuppressWarnings("unused")
public class NetworkUtils {

    public static boolean hasActiveNetworkConnection(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean hasActiveConnectionOfType(Context context, int networkTypeToCheck) {
    	boolean result = false;
        NetworkInfo info = getNetworkInfo(context);
        if (info != null) {
            int networkType = info.getType();
            // -1 acts as a wildcard that accepts any network type; other negative values never
            // match.
            if ( (networkTypeToCheck >= 0  && networkType == networkTypeToCheck) || networkTypeToCheck == -1 ) {
                result = info.isConnected();
            }
        }
        return result;
    }
    
    public static boolean hasWifiConnection(Context context) {
    	boolean result = false;
        NetworkInfo info = getNetworkInfo(context);
        if (info != null) {
            int networkType = info.getType();
            // Only the type is checked, not isConnected, so a Wi-Fi network that is still
            // connecting also returns true.
            result = (networkType == ConnectivityManager.TYPE_WIFI);
        }
        return result;
    }
    
    public static boolean has3GNetworkConnection(Context context) {
    	boolean result = false;
        NetworkInfo info = getNetworkInfo(context);
        if (info != null) {
            int networkType = info.getType();
            result = (networkType == ConnectivityManager.TYPE_MOBILE);
        }
        return result;
    }
    
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
    
    public static int getNetworkConnectionType(Context context) {
    	NetworkInfo info = getNetworkInfo(context);
    	// -1 stands for no active network, so isCurrentNetworkConnectionTypeSame with -1 returns
    	// true exactly when there is none.
    	return info != null?info.getType():-1;
    }
    
    public static boolean isCurrentNetworkConnectionTypeSame(Context context, int connectionType) {
    	return getNetworkConnectionType(context) == connectionType;
    }
}
