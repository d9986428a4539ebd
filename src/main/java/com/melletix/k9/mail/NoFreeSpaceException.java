package com.melletix.k9.mail;

/**
 * The device has not enough free storage for a message.
 */
public class NoFreeSpaceException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public NoFreeSpaceException() {
        super("Not enough free space on the device");
    }
}
