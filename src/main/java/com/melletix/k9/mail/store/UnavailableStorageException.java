package com.melletix.k9.mail.store;

import com.melletix.k9.mail.MessagingException;

/**
 * The storage holding an account's data is not there (e.g. an unmounted card); the operation can
 * be tried again later.
 */
public class UnavailableStorageException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public UnavailableStorageException(String message) {
        super(message);
    }
}
