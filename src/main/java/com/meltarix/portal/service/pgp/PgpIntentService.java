/*
 * Runs keyring syncs on the service's worker thread, one intent at a time. The two static starters
 * build an intent with account id and feedback flag; only the sync action adds the private key
 * password. onHandleIntent looks up the account, needs a REST store, logs in if required and takes
 * the personal agent context for the PGP service URI before calling KeySync. Failures are turned
 * into an action code and a message resource, and a PgpKeySyncResultEvent is posted on the
 * EventBus, except when the account is missing or not REST-backed.
 */
package com.meltarix.portal.service.pgp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.controller.key.KeySync;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.k9ui.restmail.RESTStore;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Syncs the PGP keyring of an account with the keyring safe of the server, off the main thread,
 * and posts a PgpKeySyncResultEvent with the outcome.
 */
public class PgpIntentService extends IntentService {

    /**
     * Intent action for a full sync with a password.
     */
    private static final String ACTION_SYNC = "com.meltarix.portal.service.pgp.action.SYNC";
    /**
     * Intent action for a sync started without a password.
     */
    private static final String ACTION_CHECK_IF_SYNC_NEEDED = "com.meltarix.portal.service.pgp.action.CHECK_IF_SYNC_NEEDED";

    /**
     * Read only for the sync action.
     */
    private static final String EXTRA_PASSWORD = "password";
    private static final String EXTRA_ACCOUNT_ID = "account_id";
    /**
     * Carried through unchanged to the posted event, so subscribers can tell whether the user
     * asked for the result.
     */
    private static final String EXTRA_REQUEST_FEEDBACK = "request_feedback";

    /**
     * Event actions, see PgpKeySyncResultEvent.
     */
    private static final int ACTION_NONE = 0;
    /**
     * The action values match those documented on PgpKeySyncResultEvent.
     */
    private static final int ACTION_WRONG_PASSWORD = 1;
    private static final int ACTION_PASSWORD_NEEDED = 3;

    public PgpIntentService() {
        super("PgpIntentService");
    }

    /**
     * Downloads the remote changes and uploads the local ones, using the private key password.
     */
    public static void startActionSync(Context context, String password, long accountId, boolean requestFeedback) {
        // startService queues the intent; the work runs later on the worker thread.
        Intent intent = new Intent(context, PgpIntentService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_REQUEST_FEEDBACK, requestFeedback);
        context.startService(intent);
    }

    /**
     * Downloads the remote changes; when local changes wait for upload, a password is asked for.
     */
    public static void startActionCheckIfSyncNeeded(Context context, long accountId, boolean requestFeedback) {
        // No password extra is put, so onHandleIntent passes null to KeySync.
        Intent intent = new Intent(context, PgpIntentService.class);
        intent.setAction(ACTION_CHECK_IF_SYNC_NEEDED);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_REQUEST_FEEDBACK, requestFeedback);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service can receive a null intent when it is restarted; nothing is done then.
        if (intent == null) {
            return;
        }
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, AccountHelper.ACCOUNT_ID_INVALID);
        boolean requestFeedback = intent.getBooleanExtra(EXTRA_REQUEST_FEEDBACK, false);
        // The check action never reads a password even if one was put in its intent.
        String password = ACTION_SYNC.equals(intent.getAction()) ? intent.getStringExtra(EXTRA_PASSWORD) : null;

        // These defaults, action 0 and message -1, are what a successful sync posts.
        int action = ACTION_NONE;
        int message = -1;
        try {
            Account account = Preferences.getPreferences(this).getAccount(accountId);
            // Returning here skips the post below, so no event reaches subscribers for unknown or
            // non-REST accounts.
            if (account == null || !(account.getRemoteStore() instanceof RESTStore)) {
                return;
            }
            RESTStore restStore = (RESTStore) account.getRemoteStore();
            // Login comes first because the personal agent context is taken from the login logic
            // right after.
            restStore.loginIfNeeded();
            PersonalAgentContext pacs = restStore.getLoginLogic().getPacs();
            // No context after login is reported as a network error without trying the sync.
            if (pacs == null) {
                message = R.string.pgp_error_msg_std_fail_network_error;
            } else {
                new KeySync().performSync(this, pacs.getPgpServiceUri(), KeyManager.fromAccountId(accountId), accountId,
                        password, LoginLogic.getXuiAppHeader(), account.getEmail(), getFilesDir());
            }
        } catch (PrettyGoodException e) {
            Timber.w(e, "Keyring sync stopped");
            // Code 1 means wrong password and code 2 means a password is needed; any other code
            // becomes a decryption failure message.
            if (e.getExceptionCode() == 1) {
                action = ACTION_WRONG_PASSWORD;
            } else if (e.getExceptionCode() == 2) {
                action = ACTION_PASSWORD_NEEDED;
            } else {
                message = R.string.pgp_error_msg_std_fail_decrypting;
            }
        } catch (Exception e) {
            Timber.e(e, "Keyring sync failed");
            message = R.string.pgp_error_msg_std_fail_network_error;
        }
        // Posted on success and on every caught failure; only the early return skips it.
        EventBus.getDefault().post(new PgpKeySyncResultEvent(action, message, requestFeedback));
    }
}
