/*
 * Decides, for an account on the REST store, whether to offer PGP setup or report that PGP is not
 * activated. checkIfPGPEnabled reads the account row from the mail provider. When pgpenabled is
 * not 1, it either asks the PGP service for settings through requestAndUpdatePgpSettings or posts
 * a not-activated event. requestAndUpdatePgpSettings stores the keyring-sync and PGP-possible
 * flags under the provider account id. It then posts a setup-wizard or not-activated event
 * depending on the settings. Events are posted sticky, so a subscriber that registers later still
 * receives the last one.
 */
package com.meltarix.portal.helper;

import android.database.Cursor;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.android.pgp.trinity.TrinityPGPServiceController;
import com.meltarix.android.pgp.trinity.rest.data.PGPSettings;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.event.ShowPGPNotActivatedMessage;
import com.meltarix.portal.event.ShowPGPSetupWizard;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.ui.database.MailProviderClient;

import org.greenrobot.eventbus.EventBus;

import retrofit.RetrofitError;

import timber.log.Timber;

public class PGPActivationHelper {


    /**
     * Accounts that are not on the REST store, a missing login context, a null or empty cursor and
     * accounts already enabled all return without any effect.
     */
    public void checkIfPGPEnabled(final Account account, final boolean showIfPGPisNotAvailable,
                                  final String xUIAPPHeader) {
        // Declared outside try so finally can close it on every path, including a
        // MessagingException from getRemoteStore.
        Cursor cursor = null;
        try {
            if (account.isUsingRestStore()) {
                RESTStore remoteStore = (RESTStore) account.getRemoteStore();
                final LoginLogic loginLogic = remoteStore.getLoginLogic();
                if (loginLogic != null && loginLogic.getPacs() != null) {
                    cursor = MailProviderClient.getAccount(account.getUuid());
                    if (cursor != null) {
                        // Any value other than 1, including 0, counts as not yet enabled; only the
                        // first row is read.
                        if (cursor.moveToFirst() && cursor.getLong(cursor.getColumnIndex("pgpenabled")) != 1) {
                            final long accountID = cursor.getLong(cursor.getColumnIndex("_id"));
                            PersonalAgentContext personalAgentcontext = loginLogic.getPacs();
                            // An empty id or the literal string "null" both mean there is no PGP
                            // account, so there is no service call, only the optional
                            // not-activated message.
                            if (!TextUtils.isEmpty(personalAgentcontext.getPgpAccountId())
                                    && !"null".equals(personalAgentcontext.getPgpAccountId())) {
                                requestAndUpdatePgpSettings(account, showIfPGPisNotAvailable, xUIAPPHeader, accountID, personalAgentcontext);
                            } else if (showIfPGPisNotAvailable) {
                                EventBus.getDefault().postSticky(new ShowPGPNotActivatedMessage(accountID));
                            }
                        }
                    }
                }
            }
        } catch (MessagingException e) {
            Timber.i(e, "PGP", "Couldnt check for pgp activation");
        } finally {
            Io.closeQuietly(cursor);
        }
    }

    /**
     * Builds a controller for the service URI taken from the personal agent context and applies
     * the returned settings both to provider account accountID and to the Account preferences.
     */
    protected void requestAndUpdatePgpSettings(Account account, boolean showIfPGPisNotAvailable, String xUIAPPHeader, long accountID, PersonalAgentContext personalAgentcontext) {
        final TrinityPGPServiceController trinityPGPServiceController =
                new TrinityPGPServiceController(personalAgentcontext.getPgpServiceUri(), xUIAPPHeader);

        try {
            PGPSettings pgpSettings = trinityPGPServiceController.checkIfPGPSyncEnabled();
            // A null settings result leaves every flag unchanged and posts no event.
            if (pgpSettings != null) {
                MailProviderClient.setAccountPGPKeySyncEnabled(accountID, pgpSettings.isKeyringSyncActive());

                if (pgpSettings.isPrivateKeySafeActive()) {
                    MailProviderClient.setAccountPGPPossible(accountID, true);
                    // The wizard is offered only while the account's asked flag is false; this
                    // method never sets that flag to true.
                    if (!account.isAlreadyAskedForPGPActivation()) {
                        EventBus.getDefault().postSticky(new ShowPGPSetupWizard(accountID));
                    }
                } else {
                    MailProviderClient.setAccountPGPPossible(accountID, false);
                    // Resetting and saving the flag means the wizard shows again if the private
                    // key safe later becomes active.
                    account.setAlreadyAskedForPGPActivation(false);
                    account.save(Preferences.getPreferences(MailApplication.app));
                    if (showIfPGPisNotAvailable) {
                        EventBus.getDefault().postSticky(new ShowPGPNotActivatedMessage(accountID));
                    }
                }
            }
        } catch (RetrofitError error) {
            //can be network error etc. we can ignore it
            Timber.w(error, "Error while requesting pgp settings");
        }
    }
}
