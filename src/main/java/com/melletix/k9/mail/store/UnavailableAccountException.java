package com.melletix.k9.mail.store;

/**
 * An account cannot be worked on because its storage is not available. Unchecked, so it can
 * leave the controller methods that declare no exceptions.
 */
public class UnavailableAccountException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnavailableAccountException(UnavailableStorageException cause) {
        super(cause);
    }
}
