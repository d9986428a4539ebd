package com.meltarix.portal.helper;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.util.LoadSaveManager;

/**
 * Helper class to handle draft sync state via shared preferences.
 */
public class DraftSyncHelper {

    /**
     * Every state lives in its own preferences file under the key accountUuid +
     * ".draft_sync_status".
     */
    private static final String SHARED_PREFS_NAME_DRAFT_SYNC = "draft_sync";
    private static final String PREFS_SUFFIX_DRAFT_SYNC_STATE = ".draft_sync_status";

    /**
     * These ints are stored persistently. Changing a value makes states saved earlier read as a
     * different state.
     */
    private static final int DRAFT_SYNC_STATE_NOT_DONE = 1;
    private static final int DRAFT_SYNC_STATE_DONE_PUSHED = 2;
    private static final int DRAFT_SYNC_STATE_NONE = -1;
    private static final int SYNC_STATE_REQUESTED = 4;

    /**
     * Non-instantiable utility class.
     */
    private DraftSyncHelper() {
    }

    /**
     * Returns cached sync state for a given account. If for the given account no cached state exists, a value of -1 is returned.
     *
     * @param account Account cached sync state is searched for.
     * @return Said state or -1, if no state could be found.
     */
    public static int getDraftSyncState(Account account) {
        LoadSaveManager loadSaveManager = new LoadSaveManager(SHARED_PREFS_NAME_DRAFT_SYNC, MailApplication.app);
        // Returns DRAFT_SYNC_STATE_NONE (-1) when the account has no stored key.
        return loadSaveManager.readInt(account.getUuid() + PREFS_SUFFIX_DRAFT_SYNC_STATE, DRAFT_SYNC_STATE_NONE);
    }

    /**
     * Sets sync state for a given account into cache.
     *
     * @param account Account to set sync state for.
     * @param newDraftSyncState New sync state being used.
     */
    public static void setDraftSyncState(Account account, int newDraftSyncState) {
        LoadSaveManager loadSaveManager = new LoadSaveManager(SHARED_PREFS_NAME_DRAFT_SYNC, MailApplication.app);
        loadSaveManager.writeSetting(account.getUuid() + PREFS_SUFFIX_DRAFT_SYNC_STATE, newDraftSyncState);
    }

    /**
     * Does nothing when no account has this id. REST accounts are moved to NOT_DONE only from a
     * state other than REQUESTED or NONE. Other accounts are set straight to DONE_PUSHED.
     */
    public static void setDraftSyncStateRequested(long accountId) {
        Preferences preferences = Preferences.getPreferences(MailApplication.app);
        Account account = preferences.getAccount(accountId);

        if (account != null) {
            if (account.isUsingRestStore()) {
                int currentDraftSyncStatus = getDraftSyncState(account);
                // A REST account whose state is REQUESTED (4) or NONE (-1) keeps that state
                // unchanged.
                boolean isDoneOrError = currentDraftSyncStatus == SYNC_STATE_REQUESTED || currentDraftSyncStatus == DRAFT_SYNC_STATE_NONE;
                if (!isDoneOrError) {
                    setDraftSyncState(account, DRAFT_SYNC_STATE_NOT_DONE);
                }
            } else {
                setDraftSyncState(account, DRAFT_SYNC_STATE_DONE_PUSHED);
            }
        }
    }

    public static void resetDraftSyncState(Account account) {
        LoadSaveManager loadSaveManager = new LoadSaveManager(SHARED_PREFS_NAME_DRAFT_SYNC, MailApplication.app);
        // After removal, getDraftSyncState returns -1 again for this account.
        loadSaveManager.removeKey(account.getUuid() + PREFS_SUFFIX_DRAFT_SYNC_STATE);
    }
}
