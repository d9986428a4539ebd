package com.melletix.k9.mail;

import com.melletix.k9.Account;
import com.melletix.k9.mail.store.ImapStore;
import com.melletix.k9.mail.store.Pop3Store;
import com.meltarix.portal.k9ui.restmail.RESTStore;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server side of an account: its folders and the settings check. One store is kept per
 * store URI, so a login made by a store is reused until the URI changes.
 */
public abstract class Store {
    private static final Map<String, Store> REMOTE_STORES = new HashMap<String, Store>();

    protected final Account account;

    protected Store(Account account) {
        this.account = account;
    }

    /**
     * The store for the account's store URI: "rest..." is the REST mail service, "pop3..." a POP3
     * server, "imap..." an IMAP server.
     */
    public static synchronized Store getRemoteInstance(Account account) throws MessagingException {
        String uri = account.getStoreUri();
        if (uri == null) {
            throw new MessagingException("Account " + account.getUuid() + " has no store URI");
        }
        Store store = REMOTE_STORES.get(uri);
        if (store == null) {
            if (uri.startsWith(RESTStore.SCHEME)) {
                store = new RESTStore(account);
            } else if (uri.startsWith("pop3")) {
                store = new Pop3Store(account);
            } else if (uri.startsWith("imap")) {
                store = new ImapStore(account);
            } else {
                throw new MessagingException("Unable to locate an applicable Store for " + uri.replaceAll("//[^@/]*@", "//"));
            }
            REMOTE_STORES.put(uri, store);
        }
        return store;
    }

    /**
     * Forgets the stores of a removed account.
     */
    public static synchronized void removeAccount(Account account) {
        for (Map.Entry<String, Store> entry : new HashMap<String, Store>(REMOTE_STORES).entrySet()) {
            if (entry.getValue().account.equals(account)) {
                REMOTE_STORES.remove(entry.getKey());
            }
        }
    }

    public Account getAccount() {
        return account;
    }

    public abstract Folder getFolder(String name) throws MessagingException;

    /**
     * The folders of the account.
     */
    public abstract List<? extends Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException;

    /**
     * Logs in once to find out whether the settings work.
     */
    public abstract void checkSettings() throws MessagingException, SocketTimeoutException;

    public boolean isMoveCapable() {
        return false;
    }

    public boolean isPushCapable() {
        return false;
    }

    /**
     * The pusher of the store, or null when it cannot push.
     */
    public Pusher getPusher(PushReceiver receiver) {
        return null;
    }

    /**
     * The user name and password of a store or transport URI ("scheme://user:password@host..."), URL-decoded.
     */
    public static String[] decodeCredentials(URI uri, String kind) throws MessagingException {
        String userInfo = uri.getUserInfo();
        if (userInfo == null || !userInfo.contains(":")) {
            throw new AuthenticationFailedException("No credentials in " + kind + " URI");
        }
        try {
            return new String[]{URLDecoder.decode(userInfo.substring(0, userInfo.lastIndexOf(':')), "UTF-8"),
                    URLDecoder.decode(userInfo.substring(userInfo.lastIndexOf(':') + 1), "UTF-8")};
        } catch (UnsupportedEncodingException e) {
            throw new MessagingException("Could not decode credentials", e);
        }
    }
}
