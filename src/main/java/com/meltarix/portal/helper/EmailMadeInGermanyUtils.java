/*
 * Shows and dismisses a one-time informational dialog for accounts whose provider supports Email
 * made in Germany. showDialogIfFirstTimeRun checks the account, then a first-run flag in private
 * shared preferences, then a config switch, and only then shows the dialog under a fixed fragment
 * tag. hideEmailMadeInGermanyDialog looks the dialog up by the same tag to dismiss it.
 */
package com.meltarix.portal.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;

import com.melletix.k9.Account;
import com.meltarix.portal.k9ui.fragment.EmailMadeInGermanyDialog;
import com.meltarix.portal.k9ui.utils.ConfigHandler;

public class EmailMadeInGermanyUtils {
    private static final String CHIPS_FIRST_TIME_RUN = "chipsFirstTimeRun";
    private static final String SHARED_PREF_NAME = "com.meltarix.portal.k9ui.chips";

    private static final String EMIG_LOGO_FRAGMENT_TAG = "EmailMadeInGermany";

    private EmailMadeInGermanyUtils() {
    }

    /**
     * Email made in Germany is only available for some identity providers.
     */
    public static boolean isSupportingEmailMadeInGermany(Account account) {
        // A null account counts as unsupported, so callers may pass null.
        return account != null && (account.isEue() || account.isWEBDE() || account.isGMXNet());
    }

    public static void showDialogIfFirstTimeRun(Context aContext, Account account, FragmentManager manager) {
        if (isSupportingEmailMadeInGermany(account)) {
            SharedPreferences preferences = aContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // The flag defaults to true, so a missing key shows the dialog; the config check runs
            // only after the flag passes.
            if (preferences.getBoolean(CHIPS_FIRST_TIME_RUN, true)
                    && ConfigHandler.isEMIGMailCheckEnabled()) {
                startEmailMadeInGermanyDialog(manager);
            }
        }
    }

    private static void startEmailMadeInGermanyDialog(FragmentManager manager) {
        // The tag lookup stops repeated calls from stacking a second dialog.
        EmailMadeInGermanyDialog emailMadeInGermanyDialog = (EmailMadeInGermanyDialog) manager.findFragmentByTag(EMIG_LOGO_FRAGMENT_TAG);
        if (emailMadeInGermanyDialog == null) {
            emailMadeInGermanyDialog = EmailMadeInGermanyDialog.newInstance();
            // Not cancelable, so a back press or an outside touch does not close it.
            emailMadeInGermanyDialog.setCancelable(false);
            emailMadeInGermanyDialog.show(manager, EMIG_LOGO_FRAGMENT_TAG);
        }
    }

    public static void hideEmailMadeInGermanyDialog(FragmentManager manager) {
        EmailMadeInGermanyDialog emailMadeInGermanyDialog = (EmailMadeInGermanyDialog) manager.findFragmentByTag(EMIG_LOGO_FRAGMENT_TAG);
        if (emailMadeInGermanyDialog != null) {
            // A hidden dialog is left in place rather than dismissed.
            if (!emailMadeInGermanyDialog.isHidden()) {
                emailMadeInGermanyDialog.dismiss();
            }
        }
    }
}
