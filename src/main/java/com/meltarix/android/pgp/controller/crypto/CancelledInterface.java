package com.meltarix.android.pgp.controller.crypto;

/**
 * Lets a long running crypto operation ask its caller whether it should stop.
 */
public interface CancelledInterface {

    boolean isCancelled();
}
