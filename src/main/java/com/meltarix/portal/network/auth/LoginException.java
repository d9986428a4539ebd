package com.meltarix.portal.network.auth;

/**
 * A failed login. Type 0 means the user was logged out by the server (see the status, e.g. 20 or
 * 21 from X-UI-Enhanced-Status), type 1 any other failure.
 */
public class LoginException extends Exception {

    public static final int TYPE_LOGGED_OUT = 0;
    public static final int TYPE_ERROR = 1;

    private final int type;
    private final int status;

    public LoginException(Throwable cause) {
        super(cause);
        this.type = TYPE_ERROR;
        this.status = -1;
    }

    public LoginException(int type) {
        this(type, -1);
    }

    public LoginException(int type, String message) {
        super(message);
        this.type = type;
        this.status = -1;
    }

    public LoginException(int type, int status) {
        super("login failed, status " + status);
        this.type = type;
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }
}
