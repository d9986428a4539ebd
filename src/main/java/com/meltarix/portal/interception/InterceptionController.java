/*
 * Decides through static methods when an interception URL may be fetched for the accounts in
 * Preferences and whether a stored one can still be used. checkForInterceptions starts an
 * asynchronous fetch for each eligible account. handleInterceptionUrl then either stores the URL
 * together with its receipt time and posts a sticky event, or clears the stored URL. A stored URL
 * counts as valid only while it is non-empty and was received less than 25 seconds ago, and
 * fetching is gated by an hourly frequency cap measured from the account's last shown time.
 */
package com.meltarix.portal.interception;

import android.net.Uri;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.commands.ads.GetInterceptionUrlCommand;
import com.meltarix.portal.k9ui.utils.ConfigHandler;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;

import timber.log.Timber;

public class InterceptionController {

    /**
     * Lifetime in milliseconds (25 seconds) of a fetched URL, measured from the timestamp stored
     * when it was received.
     */
    protected static final int OTT_TIME_TO_LIVE = 25000;

    public static boolean isInterceptionAllowed(Account account) {
        return ConfigHandler.isInterceptionEnabled() && isFrequencyCappingOvercome(account);
    }

    public static boolean isInterceptionOttAlive(long ottTimestamp) {
        final long currentDate = System.currentTimeMillis();
        // The test is strict, so a URL fetched exactly 25000 ms ago is already expired. A
        // timestamp in the future gives a negative difference and counts as alive.
        return currentDate - ottTimestamp < OTT_TIME_TO_LIVE;
    }

    /**
     * Stops at the first account holding a valid interception and returns false when there are no
     * available accounts.
     */
    public static boolean areThereValidInterceptions() {
        final Preferences preferences = Preferences.getPreferences(MailApplication.app);
        final Collection<Account> accounts = preferences.getAvailableAccounts();

        boolean isValidInterceptionAvailable = false;
        for (Account account : accounts) {
            final boolean isInterceptionValid = isThereValidInterception(account);

            if (isInterceptionValid) {
                isValidInterceptionAvailable = true;
                break;
            }
        }

        return isValidInterceptionAvailable;
    }

    public static boolean isThereValidInterception(Account account) {
        final long ottTimestamp = account.getInterceptionOttTimestamp();
        return !TextUtils.isEmpty(account.getInterceptionUrl()) && isInterceptionOttAlive(ottTimestamp);
    }

    /**
     * Starts one GetInterceptionUrlCommand for each account that passes the cap and uses the REST
     * store. The listener is invoked from each command's callback, so with several qualifying
     * accounts it can fire several times, and with none it never fires.
     */
    public static void checkForInterceptions(final OnInterceptionUrlCheckedListener listener) {
        final Preferences preferences = Preferences.getPreferences(MailApplication.app);
        final Collection<Account> accounts = preferences.getAvailableAccounts();

        for (final Account account : accounts) {
            if (isFrequencyCappingOvercome(account) && account.isUsingRestStore()) {
                final GetInterceptionUrlCommand getInterceptionUrlCommand = new GetInterceptionUrlCommand(account.getUuid());
                getInterceptionUrlCommand.execute(new Action1<Uri>() {
                    @Override
                    public void call(Uri interceptionUrl) {
                        handleInterceptionUrl(account, listener, interceptionUrl);
                    }
                });

            }
        }
    }

    private static void handleInterceptionUrl(Account account, OnInterceptionUrlCheckedListener listener, Uri interceptionUrl) {
        // A null or empty result clears the stored URL, so isThereValidInterception cannot report
        // a stale one.
        if (interceptionUrl != null && !TextUtils.isEmpty(interceptionUrl.toString())) {
            Timber.d("Got authenticated interception url: " + interceptionUrl);
            account.storeInterceptionUrl(interceptionUrl.toString());

            // This receipt time is what isInterceptionOttAlive measures the 25-second lifetime
            // from.
            final long ottTimestamp = System.currentTimeMillis();
            account.storeInterceptionOttTimestamp(ottTimestamp);
            // Posted sticky, so subscribers that register after the post still receive the most
            // recently fetched URL.
            EventBus.getDefault().postSticky(new InterceptionFetchedEvent(interceptionUrl.toString(), ottTimestamp, account.getUuid()));
        } else {
            account.cleanInterceptionUrl();
        }
        if (listener != null) {
            listener.onInterceptionUrlChecked();
        }
    }

    /**
     * @return true if more than {@link ConfigHandler#getInterceptionFrequencyCap()} whole hours
     * have passed since the last interception shown time
     */
    public static boolean isFrequencyCappingOvercome(Account account) {
        final int interceptionFreqCapping = ConfigHandler.getInterceptionFrequencyCap();
        final long lastInterceptionShownTimestamp = account.getInterceptionShownTimestamp();

        final long currentDate = System.currentTimeMillis();
        // toHours truncates. With a cap of 2, a last shown time 2h59m ago gives a delta of 2,
        // which is not above 2, so the result is false; at 3h it becomes true.
        final long deltaInHours = TimeUnit.MILLISECONDS.toHours(currentDate - lastInterceptionShownTimestamp);
        return deltaInHours > interceptionFreqCapping;
    }

    public interface OnInterceptionUrlCheckedListener {
        void onInterceptionUrlChecked();
    }
}
