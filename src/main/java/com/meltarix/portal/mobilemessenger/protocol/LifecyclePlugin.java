package com.meltarix.portal.mobilemessenger.protocol;

/**
 * Protocol plugin told about the connection's lifecycle.
 */
public interface LifecyclePlugin {

    void onConnectionOnline();

    void onGetContactsComplete();

    void onConnectionClosed();
}
