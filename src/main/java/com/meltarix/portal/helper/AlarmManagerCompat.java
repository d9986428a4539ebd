/*
 * Wraps AlarmManager so that on API 23 and later alarms use the AllowWhileIdle variants and may
 * fire while the device is idle. Older devices use plain set and setExact.
 */
package com.meltarix.portal.helper;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Compatible wrapper class for setting alarms.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AlarmManagerCompat {

    private final AlarmManager mAlarmManager;

    public AlarmManagerCompat(Context context) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        if (isAtLeastMarshmallow()) {
            mAlarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            mAlarmManager.set(type, triggerAtMillis, operation);
        }
    }

    /**
     * Exact timing is kept on both paths; only the idle behaviour differs.
     */
    public void setExact(int type, long triggerAtMillis, PendingIntent operation) {
        if (isAtLeastMarshmallow()) {
            mAlarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            mAlarmManager.setExact(type, triggerAtMillis, operation);
        }
    }

    /**
     * Protected, so a subclass can replace the SDK check.
     */
    protected boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
