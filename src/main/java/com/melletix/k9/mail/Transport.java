package com.melletix.k9.mail;

import com.melletix.k9.Account;
import com.meltarix.portal.k9ui.restmail.RESTTransport;

/**
 * Sends messages of an account.
 */
public abstract class Transport {

    /**
     * The transport for the account's transport URI; only the REST mail service ("rest...") can
     * send.
     */
    public static Transport getInstance(Account account) throws MessagingException {
        String uri = account.getTransportUri();
        if (uri != null && uri.startsWith(RESTTransport.SCHEME)) {
            return new RESTTransport(uri, account);
        }
        throw new MessagingException("Unable to locate an applicable Transport for account " + account.getUuid(), true);
    }

    public abstract void open() throws MessagingException;

    public abstract void sendMessage(Message message) throws MessagingException;

    public abstract void close();
}
