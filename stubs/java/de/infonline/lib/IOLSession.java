// Stand-in for the INFOnline measurement library's IOLSession (not served): nothing is measured or sent; the session only
// remembers whether it runs, so the app's start/stop calls stay balanced.
package de.infonline.lib;

public final class IOLSession {

    private static int startedActivities;
    private static String customerData;

    private IOLSession() {
    }

    public static synchronized void onActivityStart() {
        startedActivities++;
    }

    public static synchronized void onActivityStop() {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    public static void logEvent(IOLEventType type, String code, String comment) {
    }

    public static synchronized void setCustomerData(String data) {
        customerData = data;
    }

    public static synchronized void terminateSession() {
        startedActivities = 0;
        customerData = null;
    }
}
