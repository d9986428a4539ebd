// Stand-in for the ad SDK's error report task (com.velrolia.android.sdk, not served by any registry): reports are only logged.
package com.velrolia.android.sdk;

import android.util.Log;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Would send an error report with the ad view's state; here it writes it to the log.
 */
public class ErrorReportTask {

    private static final String TAG = "AdSdkErrorReport";

    private final JSONObject viewState;

    public ErrorReportTask(JSONObject viewState) {
        this.viewState = viewState;
    }

    public void reportError(String[] infos) {
        Log.d(TAG, Arrays.toString(infos) + " " + viewState);
    }

    public void reportException(Throwable exception, String[] infos) {
        Log.d(TAG, Arrays.toString(infos) + " " + viewState, exception);
    }
}
