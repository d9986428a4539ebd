/*
 * Runs automatic account setup. autoSetupAccount creates the account and checks incoming settings,
 * then outgoing settings; on success it refreshes accounts, enables services and sends an
 * account-creation service command. Success is reported only when the matching
 * CommandPerformedEvent arrives on the main thread. Registered listeners receive progress and
 * error callbacks, and all of them are suppressed once cancelAllRunningOperations sets the
 * volatile flag. Cancellation is polled at checkpoints by checkCanceledByUser, which deletes the
 * account and throws. The account and password live in fields between the check and the event, so
 * a second setup started before that event overwrites them.
 */
package com.meltarix.portal.k9ui.accountsetup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.activity.setup.AccountSetupHelper;
import com.melletix.k9.controller.AbstractMessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.AccountLockedException;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.filter.Hex;
import com.melletix.k9.mail.store.TrustManagerFactory;
import com.meltarix.portal.android.lib.login.BadCredentialsException;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.helper.UASHelper;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.k9ui.utils.FolderAutoConfig;
import com.meltarix.portal.k9ui.utils.MobsiManager;
import com.meltarix.portal.service.CommandPerformedEvent;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.service.UserActionServicePriority;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class AccountSetupController {


    /**
     * The account under setup. createAccount sets it, a failed check or a cancellation nulls it
     * after deleting the account, and the event handler reads it to report success.
     */
    private Account mAccount;
    /**
     * Held only from a successful check until the CREATE_ACCOUNT event, then set back to null once
     * listeners have received it.
     */
    private String password;

    /**
     * Volatile because cancelAllRunningOperations is not synchronized and may run while another
     * thread holds the lock inside autoSetupAccount; the running setup must still see the change.
     */
    private volatile boolean isCancelledByUser = false;

    /**
     * List of listeners which are notified about progress during account settings checking.
     */
    private final LinkedList<AccountSetupProcessListener> listeners = new LinkedList<AccountSetupProcessListener>();


    public synchronized void autoSetupAccount(String email, String password, String exchangeUserName, Context context) throws CertificateValidationException, AutomaticAccountSetupException, BadCredentialsException, SocketTimeoutException, SmartDriveException, InterruptedIOException {
        // Resetting the flag first prevents a cancel from an earlier run from aborting this one.
        isCancelledByUser = false;

        try {
            mAccount = AccountSetupHelper.createAccount(email, password, exchangeUserName, context);
        } catch (URISyntaxException e1) {
            // An account URI that cannot be parsed is turned into AutomaticAccountSetupException,
            // the same failure type the rest of the setup uses.
            Timber.w(e1, "URISyntaxException - continuing with manual setup");
            throw new AutomaticAccountSetupException();
        } catch (BadCredentialsException e) {
            Timber.e(e, "WARN: No LoginToken received...");
            throw new BadCredentialsException();
        }

        UASHelper.checkForGmxComAlias(mAccount, email, password, context);

        try {
            if (checkSettings(context)) {

                if (mAccount.hasRestInfrastructure()) {
                    final MobsiManager mobsiManager = new MobsiManager(mAccount);
                    final String name = mobsiManager.getFirstName() + " " + mobsiManager.getLastName();

                    // If first and last names are both empty strings, the joined name is exactly
                    // one space and the account keeps its existing name.
                    if (!" ".equals(name)) {
                        mAccount.setName(name);
                    }

                }
                Preferences.getPreferences(context).refreshAccounts();

                // Last cancel checkpoint before services are enabled and the creation command is
                // sent. A cancel here deletes the account and ends in the InterruptedException
                // catch below.
                checkCanceledByUser(context);

                MailApplication.setServicesEnabled(context);

                // The password is stored and the bus registration made before the command is sent,
                // so the CREATE_ACCOUNT completion event cannot arrive with no subscriber
                // registered.
                this.password = password;
                EventBus.getDefault().register(this);

                ServiceCommandFactory.createAccount(mAccount.getUuid(), true, true);

                // The cast depends on the isUsingRestStore check. Any failure in these extra calls
                // is only logged and does not undo the setup.
                try {
                    if (mAccount.isUsingRestStore()) {
                        ((RESTStore) mAccount.getRemoteStore()).doAdditionalServiceCalls();
                    }
                } catch (Exception e) {
                    Timber.e(e, "Was not able to proceed with additional service calls");
                }

            } else {
                // A false result means authentication failed or the account is locked; listeners
                // were already told. The account is removed and the method returns normally,
                // without throwing.
                if (mAccount != null) {
                    Preferences.getPreferences(context).deleteAccount(mAccount);
                    mAccount = null;
                }
            }
        } catch (CertificateValidationException cve) {
            // A certificate error during a cancelled run is swallowed. Otherwise it is enriched
            // with chain details and rethrown, and with both flags true the alias becomes
            // "<uuid>.incoming.outgoing".
            if (!isCancelledByUser) {
                Timber.e(cve, "CertificateValidationException");
                augmentCertificateValidationException(cve, true, true);
                throw cve;
            }
        } catch (AutomaticAccountSetupException e) {
            Timber.e(e, "CertificateValidationException");
            // roll back the account that was created for the check
            Preferences.getPreferences(context).deletePendingNewAccount(mAccount);

            // The pending account is rolled back even when the run was cancelled, but the
            // exception is rethrown only when the user did not cancel.
            if (!isCancelledByUser) {
                throw new AutomaticAccountSetupException();
            }
        } catch (InterruptedException e) {
            // The account was already deleted by checkCanceledByUser, so setup ends quietly.
            Timber.i(e, "InterruptedException - auto setup canceled, everythin ok");
            // if the the user wants to cancel this is ok!
        } catch (InterruptedIOException e) {
            // This also catches SocketTimeoutException, its subclass, so timeouts from
            // checkSettings reach the caller unchanged.
            throw e;
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommandPerformedEvent event) {
        // Other command types are ignored. Unregistering on the first CREATE_ACCOUNT event means
        // only one success report is made per registration, and onSetupSuccessful is delivered on
        // the main thread.
        if (event.getCommandType() == UserActionServicePriority.CREATE_ACCOUNT) {
            EventBus.getDefault().unregister(this);
            notifySetupSuccessful(mAccount, password);
            password = null;
        }
    }

    /**
     * Checks the incoming and outgoing settings of the current account and notifies the listeners about errors.
     *
     * @param context current application context.
     * @return true if both checks succeeded
     */

    protected boolean checkSettings(Context context) throws CertificateValidationException, AutomaticAccountSetupException, SocketTimeoutException, InterruptedIOException {
        // checkOutgoing runs only after checkIncoming returns true. Both return true or throw, so
        // result becomes false only through the authentication-failure and account-locked
        // branches.
        boolean result = true;

        try {
            if (checkIncoming(context) && checkOutgoing(context)) {
                // everything is OK
            } else {
                result = false;
            }
        } catch (AuthenticationFailedException afe) {
            Timber.e(afe, "Error while testing settings", afe);
            notifyListenersAuthFailed("authentication failed", afe);
            result = false;
        } catch (AccountLockedException ale) {
            notifyListenersAccountLocked("authentication failed", ale);
            result = false;
        } catch (CertificateValidationException cve) {
            // Listeners get the certificate message before the exception is rethrown;
            // autoSetupAccount then adds the chain details.
            notifyListenersCertificateError(context.getString(R.string.account_setup_failed_dlg_certificate_message_fmt), cve);
            throw cve;
        } catch (SocketTimeoutException e) {
            Timber.e(e, "SocketTimeOutException");
            // This catch must stay above the InterruptedIOException one, because Java rejects a
            // subclass catch placed after its superclass catch.
            throw new SocketTimeoutException();
        } catch (InterruptedIOException e) {
            Timber.e(e, "InterruptedIOException");
            throw e;
        } catch (Exception t) {
            // An InterruptedException from a cancel checkpoint also lands here. Listeners stay
            // silent because the flag is set, and it surfaces as AutomaticAccountSetupException,
            // which autoSetupAccount swallows when the run was cancelled.
            Timber.e(t, "Error while testing settings");
            notifyListenersError("Error while testing settings", t);
            throw new AutomaticAccountSetupException();
        }
        return result;
    }

    /**
     * Check the incoming configuration.  Only call from checkSettings
     */
    @SuppressLint("DefaultLocale")
    protected boolean checkIncoming(Context context) throws MessagingException, InterruptedException, SocketTimeoutException, InterruptedIOException {

        // abort if the user canceled the setup
        checkCanceledByUser(context);


        // keep the provider uris, they are restored if authentication fails

        String storeUri = mAccount.getStoreUri();
        String transportUri = mAccount.getTransportUri();


        try {
            // Check incoming here.  Then check outgoing in checkOutgoing()
            Store store = mAccount.getRemoteStore();
            notifyListenersMessage(context.getString(R.string.account_setup_check_settings_check_incoming_msg));
            store.checkSettings();

            // Remote folders are refreshed only after the store's own settings check has passed.
            AbstractMessagingController.getInstance(mAccount).refreshRemote(mAccount);

        } catch (CertificateValidationException cve) {
            Timber.e(cve, "Error while testing settings");
            notifyListenersCertificateError(context.getString(R.string.account_setup_failed_dlg_certificate_message_fmt), cve);
            throw cve;
        } catch (AuthenticationFailedException e) {
            // The saved URIs are put back before the failure propagates to checkSettings.
            mAccount.setStoreUri(storeUri);
            mAccount.setTransportUri(transportUri);
            throw e;
        } catch (InterruptedIOException e) {
            throw e;
        }

        // abort if the user canceled the setup
        checkCanceledByUser(context);

        if (!mAccount.isUsingRestStore() && !mAccount.getStoreUri().toLowerCase().startsWith("pop3")) {
            MessagingListener folderAutoconfigListener = new FolderAutoConfig(context);
            AbstractMessagingController.getInstance(mAccount).addListener(folderAutoconfigListener);
        } else {
            Timber.i("no folder auto config because this is REST or pop3");
        }

        if (mAccount.hasRestInfrastructure() && !mAccount.isUsingRestStore()) {
            // Accounts with REST infrastructure but a non-REST store get a REST login on a
            // background thread. Setup does not wait for it, and its errors are only logged.
            new Thread("UpdatePaymailStatus") {
                @Override
                public void run() {
                    try {
                        new RESTStore(mAccount).doLogin();
                    } catch (MessagingException e) {
                        Timber.e(e, "Exception while loggin in");
                    }
                }
            }.start();
        }

        // Reaching this point means success, because every failure leaves the method by exception.
        return true;
    }

    private boolean checkOutgoing(Context context) throws MessagingException, InterruptedException {

        // abort if the user canceled the setup
        checkCanceledByUser(context);

        notifyListenersMessage(context.getString(R.string.account_setup_check_settings_check_outgoing_msg));
        Transport transport = Transport.getInstance(mAccount);
        transport.close();
        // The close, open, close sequence makes open() the actual test, and any failure there
        // propagates as MessagingException. The connection is not kept afterwards.
        transport.open();
        transport.close();

        return true;
    }

    private void augmentCertificateValidationException(
            CertificateValidationException cve,
            boolean checkIncoming, boolean checkOutgoing) {

        // Uses the chain last recorded by TrustManagerFactory, which is expected to be the one
        // that failed validation.
        X509Certificate[] chain = TrustManagerFactory.getLastCertChain();
        StringBuilder chainInfo = new StringBuilder(100);
        MessageDigest sha1 = null;
        // If SHA-1 is unavailable, sha1 stays null and fingerprints are simply left out of the
        // chain text.
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "Error while initializing MessageDigest");
        }


        // With no chain, only the additional message is set; alias, chain and chain info stay
        // untouched.
        if (chain == null) {
            Timber.e("TrustManagerFactory.getLastCertChain() returned null -> no certificate for SSL-server on the other side");
            cve.setAdditionalMessage("No SSL certificate");
        }
        else {
            // chainInfo accumulates across certificates. Alias, chain and chain info are set again
            // on every pass, so after the last pass they hold the full text. An empty chain sets
            // none of them.
            for (int i = 0; i < chain.length; i++) {
                // display certificate chain information
                chainInfo.append("Certificate chain[").append(i).append("]:\n");
                chainInfo.append("Subject: " + chain[i].getSubjectDN().toString() + "\n");

                //display subjectAltNames too
                // (the user may be mislead to accept certs of servers with correct CommonName, but from an unknown 3rd-party domain)
                try {
                    Collection<List<?>> subjectAltNames = chain[i].getSubjectAlternativeNames();
                    if (subjectAltNames != null) {
                        StringBuilder altNamesText = new StringBuilder("Subject has " + subjectAltNames.size() + " alternative names\n");
                        // we need these server names for a check ...
                        String storeURIHost = Uri.parse(mAccount.getStoreUri()).getHost();
                        String transportURIHost = Uri.parse(mAccount.getTransportUri()).getHost();
                        for (List<?> subjectAltName : subjectAltNames) {
                            // Each entry is a two-element list of type and value. Only types
                            // accepted by isValidSubjectAltName are read as strings; any other
                            // type becomes "" and matches nothing.
                            Integer type = (Integer) subjectAltName.get(0);
                            Object value = subjectAltName.get(1);
                            String name = "";
                            if (AccountSetupHelper.isValidSubjectAltName(type)) {
                                name = (String) value;
                            }
                            // Only names that match the store or transport host are listed, though
                            // the header counts all of them. A wildcard such as "*.example.org"
                            // matches host "mail.example.org" through its suffix "example.org".
                            if (name.equalsIgnoreCase(storeURIHost) || name.equalsIgnoreCase(transportURIHost)) {
                                altNamesText.append("Subject(alt): ").append(name).append(",...\n");
                            } else if (name.startsWith("*.") && (storeURIHost.endsWith(name.substring(2)) || transportURIHost.endsWith(name.substring(2)))) {
                                altNamesText.append("Subject(alt): ").append(name).append(",...\n");
                            }
                        }
                        // If alt-name handling throws, for instance on a URI without a host, the
                        // exception is logged and the issuer and fingerprint lines are still
                        // appended.
                        chainInfo.append(altNamesText);
                    }
                } catch (Exception e1) {
                    // don't fail just because of subjectAltNames
                    Timber.w(e1, "cannot display SubjectAltNames in dialog");
                }

                chainInfo.append("Issuer: " + chain[i].getIssuerDN().toString() + "\n");
                if (sha1 != null) {
                    // The digest is reset so each fingerprint covers only one certificate's
                    // encoding.
                    sha1.reset();
                    char[] sha1Fingerprint;
                    try {
                        sha1Fingerprint = Hex.encodeHex(sha1.digest(chain[i].getEncoded()));
                        chainInfo.append("Fingerprint (SHA-1): " + new String(sha1Fingerprint) + "\n");
                    } catch (CertificateEncodingException e) {
                        Timber.e(e, "Error while encoding certificate");
                    }
                }
                String alias = mAccount.getUuid();
                if (checkIncoming) {
                    alias = alias + ".incoming";
                }
                if (checkOutgoing) {
                    alias = alias + ".outgoing";
                }
                cve.setAlias(alias);
                cve.setChain(chain);
                cve.setChainInfo(chainInfo.toString());
            }
        }
    }


    /**
     * This method checks, if the provider settings check was canceled by user.
     * If yes:
     * - the current account will be deleted from preferences
     * - an InterruptedException is thrown.
     *
     * @param ctx current application context.
     * @throws InterruptedException if the user canceled the setup
     */
    private void checkCanceledByUser(Context ctx) throws InterruptedException {

        // Called between network steps, so a cancel takes effect at the next checkpoint rather
        // than interrupting a call already in progress.
        if (isCancelledByUser) {
            if (mAccount != null) {
                Preferences.getPreferences(ctx).deleteAccount(mAccount);
                mAccount = null;
            }

            throw new InterruptedException("checkSettings has been canceled by user");
        }
    }


    /**
     * Marks the running setup as canceled by the user.
     */
    public void cancelAllRunningOperations() {
        // Only sets the flag. From then on every notifier stays silent, and the running setup
        // stops at its next checkpoint.
        isCancelledByUser = true;
    }

    private void notifyListenersAuthFailed(String msg, AuthenticationFailedException afe) {

        // Each notifier checks the flag first, so no listener callback fires after a cancel.
        if (!isCancelledByUser) {
            for (AccountSetupProcessListener listener : listeners) {
                listener.onAuthenticationFailed(msg, afe);
            }
        }

    }

    protected void notifyListenersAccountLocked(String msg, AccountLockedException accountLocked) {

        if (!isCancelledByUser) {
            for (AccountSetupProcessListener listener : listeners) {
                listener.onAccountLocked(msg, accountLocked);
            }
        }

    }

    private void notifyListenersCertificateError(String msg, CertificateValidationException cve) {

        if (!isCancelledByUser) {
            for (AccountSetupProcessListener listener : listeners) {
                listener.onCertificateError(msg, cve);
            }
        }
    }

    private void notifyListenersError(String msg, Throwable t) {

        if (!isCancelledByUser) {
            for (AccountSetupProcessListener listener : listeners) {
                listener.onError(msg, t);
            }
        }
    }

    private void notifyListenersMessage(String msg) {
        if (!isCancelledByUser) {
            for (AccountSetupProcessListener listener : listeners) {
                listener.onMessageChanged(msg);
            }
        }
    }

    private void notifySetupSuccessful(Account account, String password) {
        if (!isCancelledByUser) {
            for (AccountSetupProcessListener listener : listeners) {
                listener.onSetupSuccessful(account, password);
            }
        }
    }

    /**
     * Duplicates are allowed, and a listener added twice is notified twice.
     */
    public void addAccountSetupProcessListener(AccountSetupProcessListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first occurrence of a listener that was added more than once.
     */
    public void removeAccountSetupProcessListener(AccountSetupProcessListener listener) {
        listeners.remove(listener);
    }


    /**
     * Every callback except onSetupSuccessful runs on the thread executing autoSetupAccount;
     * onSetupSuccessful arrives on the main thread through the event handler.
     */
    public interface AccountSetupProcessListener {
        void onAuthenticationFailed(String msg, AuthenticationFailedException afe);

        void onAccountLocked(String msg, AccountLockedException accountLocked);

        void onCertificateError(String msg, CertificateValidationException cve);

        void onError(String msg, Throwable t);

        void onMessageChanged(String msg);

        void onSetupSuccessful(Account account, String password);
    }


}
