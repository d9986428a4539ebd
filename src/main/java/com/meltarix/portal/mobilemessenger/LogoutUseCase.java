/*
 * Logs out by delegating to the protocol behind the connection token. The class offers only static
 * use.
 */
package com.meltarix.portal.mobilemessenger;

public class LogoutUseCase {

    private LogoutUseCase() {
    }

    /**
     * Logout.
     *
     * @param connectionToken connection parameters
     */
    public static void logout(ConnectionToken connectionToken) {
        connectionToken.getProtocol().logout();
    }
}
