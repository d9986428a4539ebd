package com.meltarix.portal.mobilemessenger.library.events;

/**
 * Event that is emitted when a full history synchronization is complete.
 */
public class HistorySyncCompleteEvent {
}
