package com.meltarix.portal.mobilemessenger;

/**
 * Result of an asynchronous call: exactly one of the two methods is called.
 *
 * @param <T> type of the result
 * @param <E> type of the error
 */
public interface Callback<T, E> {

    void onSuccess(T result);

    void onError(E error);
}
