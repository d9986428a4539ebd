package com.meltarix.portal.mobilemessenger;

/**
 * Listener handed along with read acknowledgements; the protocol currently sends none, so it is
 * not called back.
 */
public interface AcknowledgementListener {
}
