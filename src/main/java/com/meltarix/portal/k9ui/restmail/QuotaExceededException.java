package com.meltarix.portal.k9ui.restmail;

import com.melletix.k9.mail.MessagingException;

/**
 * The mail account has no room left for the mail being sent or stored.
 */
public class QuotaExceededException extends MessagingException {

    public QuotaExceededException() {
        super("Mail account quota exceeded", true);
    }
}
