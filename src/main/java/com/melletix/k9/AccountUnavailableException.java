/*
 * Checked exception that carries only a detail message.
 */
package com.melletix.k9;

public class AccountUnavailableException extends Exception {
    public AccountUnavailableException(String detailMessage) {
        super(detailMessage);
    }
}
