package com.meltarix.portal.mobilemessenger;

import java.io.IOException;

public class LoginUseCase {

    private LoginUseCase() {
    }

    /**
     * Login.
     *
     * @param connectionToken connection parameters
     * @param userId          the user's id
     * @param token           the login token
     * @param deviceResource  XMPP resource of this device
     * @return login succeeded
     * @throws IOException if a problem occurred during login
     */
    public static boolean login(ConnectionToken connectionToken, String userId, String token, String deviceResource) throws IOException {
        // Always returns true; a failed login shows up only as an IOException from the protocol.
        connectionToken.getProtocol().login(userId, token, deviceResource);
        return true;
    }
}
