/*
 * Hands out one MailCommunicator per account UUID, building it on first request and caching it in
 * a concurrent map for later calls. Each call injects the Preferences field, looks the account up,
 * drops any cached entry when the account is gone, and refuses accounts that do not use the REST
 * store. A new communicator wraps a UasAuthenticator built from the account's UAS host, login name
 * and mail service id. The account itself is passed as that authenticator's login token provider.
 */
package com.meltarix.portal.network;

import com.melletix.k9.Account;
import com.melletix.k9.AccountUnavailableException;
import com.melletix.k9.Preferences;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.network.auth.UasAuthenticator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class MailCommunicatorProvider {
    @Inject
    Preferences preferences;

    private final Map<String, MailCommunicator> map = new ConcurrentHashMap<>();

    public MailCommunicator getMailCommunicator(String accountUuid) throws AccountUnavailableException {
        // The field is only filled by this member injection, so it must run before preferences is
        // read; it repeats on every call.
        ComponentProvider.getApplicationComponent().inject(this);

        Account account = preferences.getAccount(accountUuid);
        if (account == null) {
            // Evicts any communicator cached for an account that no longer exists, so a stale
            // entry cannot outlive it.
            map.remove(accountUuid);
            throw new AccountUnavailableException("Account UUID:" + accountUuid);
        }

        if (!account.isUsingRestStore()) {
            throw new IllegalArgumentException("Account with UUID " + accountUuid + " is not using Rest Store.");
        }

        MailCommunicator mailCommunicator;
        // Lock-free fast path for the common case where the communicator already exists.
        if (map.containsKey(accountUuid)) {
            mailCommunicator = map.get(accountUuid);
        } else {
            synchronized (map) {
                // Checked again under the lock so two threads racing on the same new UUID build
                // only one communicator and both return it.
                if (map.containsKey(accountUuid)) {
                    mailCommunicator = map.get(accountUuid);
                } else {
                    UasAuthenticator uasAuthenticator = new UasAuthenticator(
                            account,
                            account.getUasHost(),
                            account.getLoginName(),
                            account.getMailServiceId()
                    );
                    mailCommunicator = new MailCommunicator(uasAuthenticator);
                    map.put(accountUuid, mailCommunicator);
                }
            }
        }

        return mailCommunicator;
    }
}
