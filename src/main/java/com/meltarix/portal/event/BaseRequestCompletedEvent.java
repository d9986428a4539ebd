package com.meltarix.portal.event;

/**
 * Posted when a request has finished, telling whether it succeeded.
 */
public class BaseRequestCompletedEvent {

    private final boolean isSuccess;

    public BaseRequestCompletedEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
