package com.meltarix.portal.android.lib.smartdrive.event;

import android.os.Bundle;

/**
 * A transfer progress message posted on the EventBus when no ResultReceiver was given; carries
 * the same code and data a receiver would get (see SmartDriveNotifications).
 */
public class ProgressEvent {

    private final int resultCode;
    private final Bundle resultData;

    public ProgressEvent(int resultCode, Bundle resultData) {
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Bundle getResultData() {
        return resultData;
    }
}
