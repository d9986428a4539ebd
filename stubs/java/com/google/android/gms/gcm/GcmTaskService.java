// Stand-in for Play services GCM's GcmTaskService (play-services-gcm is not served): runs onRunTask on a worker
// thread for each start by GcmNetworkManager and schedules the task again when it asks to be rescheduled.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    /** Seconds before a rescheduled task runs again. */
    private static final long RESCHEDULE_DELAY_SECONDS = 30;

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !GcmNetworkManager.ACTION_TASK_READY.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String tag = intent.getStringExtra(GcmNetworkManager.EXTRA_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (onRunTask(new TaskParams(tag)) == GcmNetworkManager.RESULT_RESCHEDULE) {
                        GcmNetworkManager.getInstance(GcmTaskService.this).schedule(new OneoffTask.Builder()
                                .setService(GcmTaskService.this.getClass())
                                .setTag(tag)
                                .setExecutionWindow(RESCHEDULE_DELAY_SECONDS, RESCHEDULE_DELAY_SECONDS * 2)
                                .build());
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        }, "GcmTaskService-" + tag).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
