package com.melletix.k9.mail;

/**
 * A message is larger than the maximum size allowed.
 */
public class MessageTooBigMessagingException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public MessageTooBigMessagingException(String message) {
        super(message, true);
    }
}
