package com.melletix.k9.controller;

import com.melletix.k9.mail.Message;

/**
 * Is told about each message a folder has read from its server.
 */
public interface MessageRetrievalListener {
    /**
     * @param number  the position of the message among those read, starting at 0
     * @param ofTotal how many are read
     */
    void messageFinished(Message message, int number, int ofTotal);
}
