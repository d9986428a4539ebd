/*
 * Fetches a page of message headers from the REST server for one account as a synchronous command,
 * passing the messages URI, the requested count and the eTag straight to the communicator. A
 * RequestException is swallowed and yields null. An HTTP error is logged at info level, a
 * RetrofitError of any other kind is not logged at all, and any other inner cause is logged as an
 * error. Other exceptions, including those from getCommunicator, propagate to the caller.
 */
package com.meltarix.portal.commands.mail.rest;

import com.meltarix.portal.commands.SyncCommand;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.RequestException;
import com.meltarix.portal.network.responses.RestMessagesHeadersListResponse;

import retrofit.RetrofitError;

import timber.log.Timber;

public class DownloadMessagesHeadersSyncCommand extends SyncCommand<RestMessagesHeadersListResponse> {
    private final String accountUuid;
    private final String messagesUri;
    private final int numberOfMessages;
    private final String eTag;
    public DownloadMessagesHeadersSyncCommand(String accountUuid, String messagesUri,
                                              int numberOfMessages, String eTag) {
        super();
        this.eTag = eTag;
        this.accountUuid = accountUuid;
        this.messagesUri = messagesUri;
        this.numberOfMessages = numberOfMessages;
    }

    @Override
    protected RestMessagesHeadersListResponse doCommand() throws Exception {
        MailCommunicator communicator = getCommunicator(accountUuid);
        RestMessagesHeadersListResponse ret = null;
        try {
            ret = communicator.getMessagesHeaders(messagesUri, numberOfMessages, eTag);
        } catch (RequestException e) {
            if (e.getInnerException() instanceof RetrofitError) {
                RetrofitError error = (RetrofitError) e.getInnerException();
                if (error.getKind().equals(RetrofitError.Kind.HTTP)) {
                    Timber.i(e, "Unexpected HTTP response");
                }
            } else Timber.e(e, "RestMessagesHeadersListResponse could not be retrieved");
        }
        return ret;

    }

}
