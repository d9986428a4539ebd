package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.protocol.Protocol;

import java.io.IOException;

public class ConnectUseCase {

    private ConnectUseCase() {
    }

    /**
     * Connect.
     *
     * @param protocol protocol
     * @param domain   domain
     * @param port     port
     * @return connection successful
     */
    public static boolean connect(Protocol protocol, String domain, int port) {

        // Becomes true only if connect returns without an IOException. That exception is swallowed
        // and shows up only as false; runtime exceptions still propagate.
        boolean result = false;
        try {
            protocol.connect(domain, port);
            result = true;
        } catch (IOException ignore) {
            /* no op */
        }

        return result;
    }
}
