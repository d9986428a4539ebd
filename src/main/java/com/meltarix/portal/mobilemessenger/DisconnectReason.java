/*
 * Two reasons a connection can end: an unknown cause or an invalid login token.
 */
package com.meltarix.portal.mobilemessenger;

public enum DisconnectReason {
    UNKNOWN,
    LOGIN_ERROR_INVALID_TOKEN
}
