/*
 * Checked exception carrying a failure reason as its message plus the subject given at
 * construction.
 */
package com.melletix.k9.controller;

public class SendTempFailedException extends Exception {

    private String subject = "";

    public SendTempFailedException(String reason, String subject) {
        super(reason);
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

}
