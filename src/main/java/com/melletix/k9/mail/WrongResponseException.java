package com.melletix.k9.mail;

import java.io.IOException;

/**
 * The server answered with a status code the request did not expect. An IOException, as
 * RESTManager.doRequest declares and its callers catch.
 */
public class WrongResponseException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * The status code is part of the message.
     */
    public WrongResponseException(String message, int statusCode) {
        super(message);
    }
}
