// Stand-in for the Interrogare survey library's IRLSession (not served): no survey is ever shown.
package de.interrogare.lib;

import android.app.Activity;

public final class IRLSession {

    private IRLSession() {
    }

    public static void initIRLSession(Activity activity, String appName, boolean debug) {
    }

    public static void startSession() {
    }

    public static void terminateSession() {
    }
}
