/*
 * Marker event without fields; its type alone carries the signal.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class SendFileMessageFailed {
}
