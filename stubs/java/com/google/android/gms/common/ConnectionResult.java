// Stand-in for Play services' ConnectionResult (play-services-base is not served): the result codes the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
