/*
 * Clock backed by System.currentTimeMillis, in milliseconds since the epoch.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

/**
 * The system clock.
 */
public class DefaultClock implements Clock {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
