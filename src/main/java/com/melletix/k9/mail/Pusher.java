package com.melletix.k9.mail;

import java.util.List;

/**
 * Keeps the server informed about the folders whose changes the app wants pushed to it.
 */
public interface Pusher {
    /**
     * @param folderNames     the folders to be told about
     * @param forceReRegister register again even when registered already
     */
    void start(List<String> folderNames, boolean forceReRegister);

    /**
     * Renews the registration when it has run out.
     */
    void refresh();

    void stop();

    /**
     * Milliseconds after which {@link #refresh()} is due.
     */
    int getRefreshInterval();

    void setLastRefresh(long lastRefresh);

    long getLastRefresh();
}
