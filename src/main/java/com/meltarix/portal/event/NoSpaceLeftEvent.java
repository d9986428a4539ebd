package com.meltarix.portal.event;

/**
 * Posted when a file could not be written because the storage is full.
 */
public class NoSpaceLeftEvent {
}
