package com.meltarix.portal.mobilemessenger.library.utils;

/**
 * Source of the current time, so callers can be given another one.
 */
public interface Clock {
    long currentTimeMillis();
}
