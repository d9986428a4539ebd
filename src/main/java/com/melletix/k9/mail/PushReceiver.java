package com.melletix.k9.mail;

/**
 * Is told by a pusher when a folder changed on the server.
 */
public interface PushReceiver {
    void syncFolder(String folderName);
}
