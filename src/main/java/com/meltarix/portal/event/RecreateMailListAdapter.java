package com.meltarix.portal.event;

/**
 * Posted sticky when the mail list has to build its adapter anew.
 */
public class RecreateMailListAdapter {
}
