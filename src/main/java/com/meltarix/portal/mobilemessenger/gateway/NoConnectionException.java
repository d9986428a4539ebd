/*
 * An IOException for when no connection is available, so IOException handlers also catch it.
 */
package com.meltarix.portal.mobilemessenger.gateway;

import java.io.IOException;

public class NoConnectionException extends IOException {

    public NoConnectionException() {
        super();
    }

    public NoConnectionException(Throwable e) {
        super(e);
    }

    public NoConnectionException(String msg) {
        super(msg);
    }

}
