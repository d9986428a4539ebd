package com.meltarix.portal.android.lib.smartdrive.event;

import android.os.Bundle;

/**
 * A transfer progress message posted on the EventBus when no ResultReceiver was given; carries
 * the code a receiver would get (see SmartDriveNotifications).
 */
public class ProgressEvent {

    private final int resultCode;

    public ProgressEvent(int resultCode, Bundle resultData) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
