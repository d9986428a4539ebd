// Stand-in for Play services GCM's GcmNetworkManager (play-services-gcm is not served): runs a scheduled task by
// starting its GcmTaskService once the window start has passed; network requirements are not checked.
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Turns each schedule call into a delayed startService posted on the main looper, so pending runs
 * are lost when the app process ends, unlike the library, which keeps tasks in Play services.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    static final String ACTION_TASK_READY = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_DELAY = "delay";

    private static GcmNetworkManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    public void schedule(Task task) {
        final Intent intent = new Intent(ACTION_TASK_READY)
                .setComponent(new ComponentName(context, task.getServiceName()))
                .putExtra(EXTRA_TAG, task.getTag())
                .putExtra(EXTRA_DELAY, task.getDelaySeconds());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                context.startService(intent);
            }
        }, task.getDelaySeconds() * 1000L);
    }
}
