package com.meltarix.portal.mobilemessenger.protocol;

/**
 * Result of a push token registration.
 */
public interface PushTokenListener {

    void registerPushTokenSuccess();

    /**
     * @param problemWithToken true if the server rejected the token itself
     */
    void registerPushTokenError(boolean problemWithToken);
}
