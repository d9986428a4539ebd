package com.meltarix.portal.android.lib.event;

/**
 * Posted when the login server ends a session; errorCode is the X-UI-Enhanced-Status value
 * (20 bad credentials, 21 account locked).
 */
public class ForceLogoutEvent {

    private final String userName;
    private final int errorCode;

    public ForceLogoutEvent(String userName, int errorCode) {
        this.userName = userName;
        this.errorCode = errorCode;
    }

    public String getUserName() {
        return userName;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
