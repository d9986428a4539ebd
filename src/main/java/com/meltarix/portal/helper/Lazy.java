package com.meltarix.portal.helper;

/**
 * A value that is only computed when it is first asked for.
 */
public interface Lazy<T> {
    T get();
}
