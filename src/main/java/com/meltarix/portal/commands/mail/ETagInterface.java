package com.meltarix.portal.commands.mail;

/**
 * Receives the ETag header of a response, so the caller can send it with the next request.
 */
public interface ETagInterface {

    void eTagReceived(String eTag);
}
