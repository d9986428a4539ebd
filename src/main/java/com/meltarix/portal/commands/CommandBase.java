/*
 * Base for commands. The constructor has the application component inject
 * mailCommunicatorProvider. getCommunicator then asks it for the communicator of an account UUID,
 * which may throw AccountUnavailableException.
 */
package com.meltarix.portal.commands;

import com.melletix.k9.AccountUnavailableException;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.MailCommunicatorProvider;

import javax.inject.Inject;

public abstract class CommandBase {
    @Inject
    MailCommunicatorProvider mailCommunicatorProvider;


    public CommandBase() {
        ComponentProvider.getApplicationComponent().inject(this);
    }


    protected MailCommunicator getCommunicator(String accountUuid) throws AccountUnavailableException {
        return mailCommunicatorProvider.getMailCommunicator(accountUuid);
    }

}
