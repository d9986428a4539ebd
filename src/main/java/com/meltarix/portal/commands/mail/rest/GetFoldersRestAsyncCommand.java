/*
 * Fetches the account's folder list from the REST server as an asynchronous command, passing the
 * eTag and eTagInterface through to the communicator's getFolders. A RequestException results in
 * null instead of a thrown error. HTTP errors are logged at info level, other RetrofitError kinds
 * are not logged, and any other inner cause is logged as an error.
 */
package com.meltarix.portal.commands.mail.rest;

import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.commands.mail.ETagInterface;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.RequestException;
import com.meltarix.portal.network.responses.RestFolderListResponse;

import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Get the folders list for a given account.
 * Non-UI command, runs always asynchronously.
 */
public class GetFoldersRestAsyncCommand extends AsyncCommand<RestFolderListResponse> {

    private final String eTag;
    private final ETagInterface eTagInterface;
    private final String accountUuid;

    public GetFoldersRestAsyncCommand(String accountUuid, String eTag, ETagInterface eTagInterface) {
        super();
        this.eTag = eTag;
        this.eTagInterface = eTagInterface;
        this.accountUuid = accountUuid;
    }

    /**
     * Convenience constructor.
     * @param accountUuid The account UUID
     */
    public GetFoldersRestAsyncCommand(String accountUuid) {
        // Both eTag and eTagInterface are null here, so getFolders receives no tag and no
        // callback.
        this(accountUuid, null, null);
    }

    @Override
    protected RestFolderListResponse doCommand() throws RequestException, Exception{
        MailCommunicator communicator = getCommunicator(accountUuid);
        RestFolderListResponse ret = null;

        try {
            ret = communicator.getFolders(eTag, eTagInterface);

        } catch (RequestException e) {
            if (e.getInnerException() instanceof RetrofitError) {
                RetrofitError error = (RetrofitError) e.getInnerException();
                if (error.getKind().equals(RetrofitError.Kind.HTTP)) {
                    Timber.i(e, "Unexpected HTTP response");
                }
            } else Timber.e(e, "RestFolderListResponse could not be retrieved");
        }
        // Null both after a swallowed RequestException and whenever getFolders itself returns
        // null, so callers cannot tell the two cases apart.
        return ret;
    }
}
