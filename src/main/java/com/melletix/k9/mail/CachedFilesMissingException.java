package com.melletix.k9.mail;

/**
 * Files a message refers to (attachments kept in the cache) are gone, so the message cannot be
 * sent or uploaded as it is.
 */
public class CachedFilesMissingException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public CachedFilesMissingException(String message, Throwable throwable) {
        super(message, true, throwable);
    }
}
