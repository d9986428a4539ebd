/*
 * Fetches the account's folder list from the REST server synchronously and posts a sticky
 * ListFoldersCompletedEvent saying whether the fetch counts as successful, so subscribers that
 * register later still receive the last outcome. The response, or null after a RequestException,
 * is returned to the caller. Exceptions other than RequestException, including those from
 * getCommunicator, skip the event and propagate.
 */
package com.meltarix.portal.commands.mail.rest;

import com.meltarix.portal.commands.SyncCommand;
import com.meltarix.portal.commands.mail.ETagInterface;
import com.meltarix.portal.event.ListFoldersCompletedEvent;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.RequestException;
import com.meltarix.portal.network.responses.RestFolderListResponse;

import org.greenrobot.eventbus.EventBus;

import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Get the folders list for a given account.
 * Non-UI command, runs always synchronously.
 */
public class GetFoldersRestSyncCommand extends SyncCommand<RestFolderListResponse> {

    private final String eTag;
    private final ETagInterface eTagInterface;
    private final String accountUuid;

    public GetFoldersRestSyncCommand(String accountUuid, String eTag, ETagInterface eTagInterface) {
        super();
        this.eTag = eTag;
        this.eTagInterface = eTagInterface;
        this.accountUuid = accountUuid;
    }

    /**
     * Convenience constructor.
     * @param accountUuid The account UUID
     */
    public GetFoldersRestSyncCommand(String accountUuid) {
        this(accountUuid, null, null);
    }

    @Override
    protected RestFolderListResponse doCommand() throws Exception {
        MailCommunicator communicator = getCommunicator(accountUuid);
        RestFolderListResponse ret = null;
        boolean isSuccess = true;
        try {
            ret = communicator.getFolders(eTag, eTagInterface);
        } catch (RequestException e) {
            // Any RequestException starts out as a failure; only the HTTP branch below can turn it
            // back into a success.
            isSuccess = false;
            if (e.getInnerException() instanceof RetrofitError) {
                RetrofitError error = (RetrofitError) e.getInnerException();
                if (error.getKind().equals(RetrofitError.Kind.HTTP)) {
                    Timber.i(e, "Unexpected HTTP response");
                    // A 304 Not Modified reply counts as success even though ret stays null; any
                    // other status, 404 for example, remains a failure.
                    isSuccess = error.getResponse().getStatus() == 304;
                }
            } else {
                Timber.e(e, "RestFolderListResponse could not be retrieved");
            }
        }
        final ListFoldersCompletedEvent listFoldersCompletedEvent =
                new ListFoldersCompletedEvent(isSuccess);
        EventBus.getDefault().postSticky(listFoldersCompletedEvent);
        return ret;
    }
}
