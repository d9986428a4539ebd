package com.meltarix.portal.mobilemessenger.protocol;

/**
 * Supplies the current user's JID when the connection does not know it.
 */
public interface UserIdSource {

    String getUserId();
}
