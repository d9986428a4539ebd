package com.melletix.k9.mail;

import com.melletix.k9.Account;
import com.melletix.k9.mail.transport.SmtpTransport;
import com.meltarix.portal.k9ui.restmail.RESTTransport;

/**
 * Sends messages of an account.
 */
public abstract class Transport {

    /**
     * The transport for the account's transport URI: the REST mail service ("rest...") or an SMTP
     * server ("smtp...").
     */
    public static Transport getInstance(Account account) throws MessagingException {
        String uri = account.getTransportUri();
        if (uri != null && uri.startsWith(RESTTransport.SCHEME)) {
            return new RESTTransport(uri, account);
        }
        if (uri != null && uri.startsWith("smtp")) {
            return new SmtpTransport(uri);
        }
        throw new MessagingException("Unable to locate an applicable Transport for account " + account.getUuid(), true);
    }

    public abstract void open() throws MessagingException;

    public abstract void sendMessage(Message message) throws MessagingException;

    public abstract void close();
}
