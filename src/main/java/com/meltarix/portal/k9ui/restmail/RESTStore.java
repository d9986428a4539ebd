/*
 * Provides a mail Store that talks to a REST mail service. The constructor parses the account's
 * store URI into UserData. Login goes through a LoginLogic that is built lazily from either a
 * login token or a username and password. doLogin checks a saved failed-login flag first and may
 * move password accounts to token login. After a successful login it runs extra service calls,
 * part of them at most once a day. A RESTManager is cached once a login has produced a personal
 * agent context, and it serves folder lookup and listing. Listing also maps server folder types
 * onto the account's special folder names.
 */
package com.meltarix.portal.k9ui.restmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import com.melletix.k9.Account;
import com.melletix.k9.AccountUnavailableException;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.setup.AccountProviderDetector;
import com.melletix.k9.activity.setup.Provider;
import com.melletix.k9.helper.EncryptHelper;
import com.melletix.k9.mail.AccountLockedException;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.Store;
import com.meltarix.portal.android.lib.brand.Brand;
import com.meltarix.portal.android.lib.event.ForceLogoutEvent;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.login.LoginLogicAuthenticator;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.LoginLogicHelper;
import com.meltarix.portal.helper.PGPActivationHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.utils.MobsiManager;
import com.meltarix.portal.k9ui.utils.MobstatManager;
import com.meltarix.portal.k9ui.utils.PaymailManager;
import com.meltarix.portal.k9ui.utils.ServerSideIdentitiesManager;
import com.meltarix.portal.model.UserData;
import com.meltarix.portal.network.LoginLogicAuthenticatorAdapter;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.network.MailCommunicatorProvider;
import com.meltarix.portal.network.responses.RestFolderResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.client.ClientProtocolException;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RESTStore extends Store {

    public static final String SCHEME = "rest";

    /** the poll interval of push capable accounts in seconds */
    public static final int POLL_INTERVAL_FOR_PUSH_CAPABLE = 3 * 60;

    /**
     * Injected providers
     */
    @Inject
    MailCommunicatorProvider mailCommunicatorProvider;
 
    /**
     * Key in the per-account SharedPreferences file holding the epoch-millis time after which the
     * daily block of doAdditionalServiceCalls may run again; the default of 0 means it runs on the
     * first call.
     */
    protected static final String NEXT_TIME_STAMP_ADDITIONAL_SERVICE_CALLS = "nextTimeStampAdditionalServiceCalls";
    /**
     * Key for a boolean that defaults to true and forces the daily block on its first run whatever
     * the timestamp says; it is set to false after every daily run.
     */
    protected static final String TRASTED_MAILS_LIST = "nextTimeStampTrastedMailsAdditionalServiceCalls";
    /**
     * Marker looked for inside the path segments of the mail service base URI by getSessionId; the
     * text after it is taken as the session ID.
     */
    public static final String JSESSIONID = "jsessionid=";

    /**
     * Folder type strings are matched case-insensitively in autoDetectSpecialFolders, which only
     * checks INBOX, DRAFTS, SENT, TRASH, SPAM, OUTBOX and ARCHIV; folders of other types are left
     * alone.
     */
    public static final String FOLDERTYPE_INBOX = "INBOX";
    public static final String FOLDERTYPE_DRAFTS = "DRAFTS";
    public static final String FOLDERTYPE_SENT = "SENT";
    public static final String FOLDERTYPE_TRASH = "TRASH";
    public static final String FOLDERTYPE_SPAM = "SPAM";
    public static final String FOLDERTYPE_OUTBOX = "OUTBOX";
    public static final String FOLDERTYPE_ARCHIV = "ARCHIV";
    public static final String FOLDERTYPE_USER_DEFINED = "USER_DEFINED";
    public static final String FOLDERTYPE_UNKNOWN = "SPAM_UNKNOWN";

    /**
     * Created lazily by getRESTManager once login has produced a personal agent context, then
     * reused; nothing in this class sets it back to null.
     */
    private RESTManager manager;
    /**
     * Created on the first getPusher call and returned on every later call.
     */
    private RESTPusher pusher;

    /**
     * Stays null until checkSettings or doLogin builds it through initLoginLogic; checkSettings
     * sets it back to null after a successful check so the next login builds a fresh one.
     */
    protected LoginLogic loginLogic = null;

    /**
     * Parsed from the account's store URI and replaced after the token is moved to its encrypted
     * form.
     */
    private UserData userData;

    /**
     * Injection runs before anything else so that mailCommunicatorProvider is set before
     * initLoginLogic can use it; an account without REST infrastructure is rejected with an
     * unchecked IllegalArgumentException.
     */
    public RESTStore(Account account) throws MessagingException {
        super(account);
        ComponentProvider.getApplicationComponent().inject(this);
        if(!account.hasRestInfrastructure()) {
            throw new IllegalArgumentException("Given account has no REST infrastructure");
        }
        try {
            setUserData(new UserData(new URI(account.getStoreUri())));
        } catch (URISyntaxException use) {
            throw new MessagingException("Store URI has invalid syntax", use);
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException from parsing UserData is reported as failed
            // authentication rather than as a URI syntax problem.
            throw new AuthenticationFailedException("Invalid credentials", iae);
        }
    }

    /**
     * Runs only when no encryption key exists yet and the account logs in by token. It rewrites
     * the store URI so that its user-info part holds the encrypted token, saves the account and
     * re-parses UserData. A URI syntax error is only logged.
     */
    private void migrateToEncryptedToken(Account account) {
        boolean hasKey = EncryptHelper.hasKey();
        if (!hasKey && getUserData().hasLoginToken()) {

            try {
                Timber.i("Migrating from token to encrypted token.");
                URI uri = new URI(account.getStoreUri());
                EncryptHelper encryptHelper = EncryptHelper.getInstance(MailApplication.app);
                String encryptedAndEncodedToken = encryptHelper.encryptToken(getUserData().getLoginToken());
                // Scheme, host and port are kept, while path, query and fragment are passed as
                // null and so dropped from the new store URI.
                URI newUri = new URI(uri.getScheme(), encryptedAndEncodedToken, uri.getHost(), uri.getPort(), null, null, null);
                account.setStoreUri(newUri.toString());
                account.save(Preferences.getPreferences(MailApplication.app));
                // Re-parse so that later getUserData calls see the URI that was just saved.
                setUserData(new UserData(new URI(account.getStoreUri())));
            } catch (URISyntaxException e) {
                Timber.e(e, "URISyntaxException");
            }
        }
    }

    @Override
    public void checkSettings() throws MessagingException, SocketTimeoutException {
        LoginLogic.LoginResponseResult lrr = null;
        if(null == loginLogic) {
            String serviceId = account.getMailServiceId();
            String uasUrl = "https://" + account.getUasHost() + "/login";

            if((null != serviceId) && (null !=account.getUasHost())) {
                try {
                    initLoginLogic(serviceId, uasUrl);
                } catch (AccountUnavailableException e) {
                    Timber.e(e, "Could not check settings account not available");
                    throw new MessagingException("Could not create loginlogic", e);
                }
            }
        }

        try {
            if (null != loginLogic) {
                lrr =  loginLogic.doLogin();
            }
        } catch (IOException e ) {
            throw new MessagingException("Login failed during checkSettings because of exception", e);
        }

        // lrr stays null only when no LoginLogic could be built, and that case falls through to
        // the reset below.
        if(lrr != null && lrr.getStatus() != LoginLogic.LoginResponseResult.Status.LOGGED_IN){
            //Check for locked account
            if(lrr.getReason() == 21){
                throw new AccountLockedException("account is locked for some reason");
            }else {
                throw new AuthenticationFailedException("invalid credentials");
            }
        } else {
            //In any case try reinit next time
            loginLogic = null;
        }
    }

    /**
     * With a token, the account's MailCommunicator supplies the PAC container and the
     * authenticator adapter, and the token is then migrated. Without one, LoginLogic gets only the
     * URL, service ID, username and password. Both paths then set the session x-ui application
     * header.
     */
    private void initLoginLogic(String serviceId, String uasUrl) throws AccountUnavailableException {
        if(getUserData().hasLoginToken()) {
            loginLogic = new LoginLogic(MailApplication.app, uasUrl, serviceId, getUserData().getLoginToken());

            MailCommunicator pacs = mailCommunicatorProvider.getMailCommunicator(account.getUuid());
            LoginLogicAuthenticator loginLogicAuthenticator = new LoginLogicAuthenticatorAdapter(pacs.getAuthenticator(), pacs);

            loginLogic.setPacContainer(pacs);
            loginLogic.setUserName(account.getLoginName());
            loginLogic.setAuthenticatorAdapter(loginLogicAuthenticator);

            // LoginLogic was already built with the token read from the old UserData, so migration
            // replaces userData only for later reads.
            migrateToEncryptedToken(account);
        } else { // fallback to username and password login
            loginLogic = new LoginLogic(MailApplication.app, uasUrl, serviceId, getUserData().getUsername(), getUserData().getPassword());
        }

        // setup special x-ui-application-header
        LoginLogicHelper llHelper = new LoginLogicHelper();
        llHelper.setSessionXuiAppHeader();
    }

    /**
     * true if logged out
     */
    public boolean isLoginNeeded() {
        // Counts as logged out both when there is no LoginLogic and when the LoginLogic has no
        // personal agent context yet.
        return getLoginLogic() == null || getLoginLogic().getPacs() == null;
    }

    /**
     * Return the current Session ID or null if no loginLogic.
     * @return SessionID for this session
     */
    public String getSessionId(){
        // Scans every path segment of the base URI for the marker. For example, the segment
        // "mail;jsessionid=ABC" splits into "mail;" and "ABC", giving "ABC". If several segments
        // contain it, the last one wins. A segment that ends with the marker splits into one piece
        // and leaves the result null.
        String sessionID = null;
        if (null != loginLogic){
            PersonalAgentContext pac = loginLogic.getPacs();
            if (null != pac){
                String baseUri = pac.getMailServiceBaseURI();
                Uri uri = Uri.parse(baseUri);
                List<String> pathSegments = uri.getPathSegments();
                for (String seg : pathSegments) {
                    if (seg.contains(JSESSIONID)) {
                        String[] split = seg.split(JSESSIONID);
                        if (split.length > 1) {
                            sessionID = split[1];
                        }
                    }
                }
            }
        }
        return sessionID;
    }

    /**
     * Returns false, without throwing, when a login precondition is missing or the login call
     * throws. A saved failed-login flag, a failed password-to-token migration or logout reason 20
     * make later calls stop before any network call.
     */
    public boolean doLogin(){
        boolean result = false;
        // The flag is cleared only on the first doLogin for this account UUID, because
        // shouldResetLastTimeLoginFail stores false once it has answered true.
        if (shouldResetLastTimeLoginFail(account)) {
            account.setLastLoginFailed(false);
        }

        // A saved permanent failure posts ForceLogoutEvent with code 20 and returns without any
        // network call.
        if (account.isLastLoginFailed()) {
            Timber.w("Login Failed permanently -> doLogin() -> RestStore…");
            EventBus.getDefault().post(new ForceLogoutEvent(account.getLoginName(), 20));
            return false;
        }
        Timber.v("Login User: doLogin called...");
        if (loginLogic == null) {
            String serviceId = account.getMailServiceId();

            // Missing service ID or brand is rebuilt from the provider detected for the email
            // domain; the result can still be null, and then the check below returns false.
            if (account.isUsingRestStore() && ((null == serviceId) || (null == account.getEuebrand()))) {
                Timber.v("Service id null, but using RESTStore -> fixing this");
                serviceId = migrateProvidersAccountType();
            }
            // The email becomes the default login name and is saved, so it is used from now on.
            if (account.getLoginName() == null) {
                account.setLoginName(account.getEmail());
                account.save(Preferences.getPreferences(MailApplication.app));
            }
            String uasServer = account.getUasHost();
            if (uasServer == null) {
                Timber.e("uasServer == null, cannot create login logic");
                return false;
            }
            String uasUrl = "https://"+uasServer+"/login";

            if (serviceId == null) {
                Timber.e("serviceId == null, cannot create login logic");
                return false;
            }

            try {
                initLoginLogic(serviceId, uasUrl);
            } catch (AccountUnavailableException e) {
                Timber.e(e, "Account is not available");
                return false;
            }
        }

        //Check it here, when account is not in token authenticated mode...
        Timber.d("RESTStore trying login");
        //...transform the account to token mode
        if(!(getUserData().hasLoginToken()) && account.canUseTokenLogin() && account.isUsingRestStore()
                && !new LoginLogicHelper().migrateFromPasswordToToken(MailApplication.app, account, getUserData())) {
            Timber.e("Migration from Password to Token failed…");
            EventBus.getDefault().post(new ForceLogoutEvent(account.getLoginName(), 21));
            result = false;
            account.setLastLoginFailed(true);
            account.save(Preferences.getPreferences(MailApplication.app));
        }

        // LOGIN
        else {
            LoginLogic.LoginResponseResult lrr;
            try {
                // Any exception here returns false without setting the failure flag, so a later
                // call will try again.
                lrr = loginLogic.doLogin();
            } catch (Exception e) {
                Timber.e(e, "Connection Problems...during login");
                return false;
            }
            if (lrr.getStatus() == LoginLogic.LoginResponseResult.Status.LOGGED_IN) {
                PersonalAgentContext pacs = loginLogic.getPacs();
                // Paymail accounts are recorded as NOBANNER and all others as SHOWBANNER.
                PaymailManager.setPaymailStatus(account.getUuid(), pacs.isPaymail() ? AdvertisementShown.NOBANNER : AdvertisementShown.SHOWBANNER);

                if (account.isUsingRestStore()) {
                    try {
                        // Failures in the extra calls are logged and do not turn a successful
                        // login into a failure.
                        doAdditionalServiceCalls();
                    } catch (Exception e) {
                        Timber.e(e, "Error performing doAdditionalServiceCalls");
                    }
                }
                result = true;
            } else if (lrr.getStatus() == LoginLogic.LoginResponseResult.Status.LOGGED_OUT) {
                Timber.e("RestManager -> loginLogic -> doLogin -> responseCode: " + lrr);

                // Only reason 20 is saved as a permanent failure; other logout reasons leave later
                // calls free to retry.
                if(lrr.getReason() == 20){
                    account.setLastLoginFailed(true);
                    account.save(Preferences.getPreferences(MailApplication.app));
                }
                result = false;
            } else {
                Timber.e("Login failed for an unexpected reason " + lrr);
                result = false;
            }
        }
        return result;
    }

    private String migrateProvidersAccountType() {
        String email = account.getEmail();
        String domain;
        if (email.indexOf('@') > -1) {
            domain = email.substring(email.indexOf('@')+1);
        } else {
            domain = email;
        }
        Provider accountProvider = AccountProviderDetector.findProviderForDomain(domain, MailApplication.app);
        if (accountProvider != null) {
            account.setEuebrand(accountProvider.getEuebrand());
            if ("gmxcom".equals(accountProvider.getEuebrand()) || "gmxde".equals(accountProvider.getEuebrand())) {
                if (account.getStoreUri() != null && account.getStoreUri().contains("uas-us")) {
                    account.setEuebrand("gmxcom");
                } else {
                    account.setEuebrand("gmxde");
                }
            }
            account.save(Preferences.getPreferences(MailApplication.app));
        }
        return account.getMailServiceId();
    }

    public void doAdditionalServiceCalls() {
        // Identities are skipped for Brand.ONE_AND_ONE. The PGP check runs on every call; the rest
        // runs at most once a day.
        if (AccountHelper.getBrand(account) != Brand.ONE_AND_ONE) {
            fetchIdentities();
        }
        checkPGPActivationState();

        // Run once a day
        String tag = getClass().getSimpleName() + account.getUuid();

        // The file name is the runtime class's simple name plus the account UUID, so each account,
        // and each subclass, keeps its own schedule.
        final SharedPreferences preferences = MailApplication.app.getSharedPreferences(tag, Context.MODE_PRIVATE);

        final long nextCheck = preferences.getLong(NEXT_TIME_STAMP_ADDITIONAL_SERVICE_CALLS, 0);
        final boolean isFirstRunTrusdetMails = preferences.getBoolean(TRASTED_MAILS_LIST, true);

        // Example: a run at time T stores T + 86,400,000 ms, so calls before that time skip this
        // block once the first-run flag is false.
        if (System.currentTimeMillis() > nextCheck || isFirstRunTrusdetMails) {
            try {
                MobstatManager.updateAccountUUID(loginLogic, account);
                MobsiManager mobsiManager = new MobsiManager(account);
                mobsiManager.updateDemographicData(account, loginLogic);
                mobsiManager.updateProfileTargeting();

                if (getAccount().isUsingRestTransport()) {
                    // May log in again through getRESTManagerAndLoginIfNecessary when no manager
                    // is cached and login is needed.
                    JSONObject quotas = getRESTManagerAndLoginIfNecessary().requestMailaccountQuotas();
                    account.setMailQuota(Preferences.getPreferences(MailApplication.app), new MailAccountQuota(quotas));
                }
            } catch (Exception e) {
                Timber.e(e, "Error when updating values in doAdditionalServiceCalls.");
            }

            // The next timestamp is written even when the calls above threw, so a failed run is
            // not retried until a day later.
            SharedPreferences.Editor editor = preferences.edit();
            final long candidate = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
            editor.putLong(NEXT_TIME_STAMP_ADDITIONAL_SERVICE_CALLS, candidate);
            editor.putBoolean(TRASTED_MAILS_LIST, false);
            // commit writes synchronously, so the new schedule is stored before the method
            // returns.
            editor.commit();
        }

    }

    protected void checkPGPActivationState() {
        new PGPActivationHelper().checkIfPGPEnabled(account, false, LoginLogic.getXuiAppHeader());
    }

    protected void fetchIdentities() {
        ServerSideIdentitiesManager serverSideIdentitiesManager = new ServerSideIdentitiesManager(loginLogic, account);
        serverSideIdentitiesManager.fetchAndSaveIdentities();
    }

    /**
     * Logs in only when no manager is cached and login is needed; returns null if that login does
     * not produce a personal agent context.
     */
    public synchronized RESTManager getRESTManagerAndLoginIfNecessary(){
        if(null == this.manager && isLoginNeeded()) {
            doLogin();
        }
        return getRESTManager();
    }

    /**
     * Returns null only while no manager is cached and login is needed; once cached, the manager
     * is returned even if the session later logs out.
     */
    public synchronized RESTManager getRESTManager() {
        if (null == this.manager) {
            if (isLoginNeeded()) {
                return null;
            }

            this.manager = new RESTManager(loginLogic, account);
        }

        return this.manager;
    }

    /**
     * With a parent, "/Folder" is appended to the parent's absolute URI. Without one, it logs in
     * if needed and appends "Folder" to the base URI with no separator. It returns null when no
     * personal agent context is available.
     */
    protected synchronized String getFolderCreationURI(RESTFolder parent) throws JSONException {
        // create the new folder via "folder creation links"
        String uri;
        if(parent != null){
            uri = parent.getAbsoluteUri()+"/Folder";
        }else {
            if (isLoginNeeded()) {
                doLogin();
            }
            PersonalAgentContext pacs = loginLogic == null ? null : loginLogic.getPacs();
            uri = null == pacs ? null : pacs.getMailServiceBaseURI() +"Folder";
        }
        return uri;
    }

    @Override
    public RESTFolder getFolder(String name) throws MessagingException {
        RESTManager manager = getRESTManagerAndLoginIfNecessary();
        if(manager == null){
           throw new MessagingException("RESTManager for Folder with name "+name+" is null");
        }
        try {
            RESTFolder f = manager.findFolder(name, this);
            if(f == null){
                // no folder was found, create a folder object without server response
                return new RESTFolder((RestFolderResponse)null,manager,this,name);
            }
            return f;
        } catch (ClientProtocolException cpe) {
            MessagingException me = new MessagingException("ClientProtocolException during getting folder");
            me.initCause(cpe);
            throw me;
        } catch (IOException ioe) {
            MessagingException me = new MessagingException("IOException during getting folder");
            me.initCause(ioe);
            throw me;
        } catch (JSONException je) {
            MessagingException me = new MessagingException("JSONException during getting folder");
            me.initCause(je);
            throw me;
        } catch (Exception e) {
            MessagingException me = new MessagingException("Exception during getting folder");
            me.initCause(e);
            throw me;
        }
    }

    @Override
    public List<Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        List<Folder> folders = null;

        RESTManager manager = getRESTManagerAndLoginIfNecessary();
        if(manager != null) {
            try {
                folders = manager.getListOfFolders(this);
                if (folders != null) {
                    autoDetectSpecialFolders(folders);
                }
            } catch (ClientProtocolException cpe) {
                Timber.e(cpe, "cannot contact root folders");
            } catch (IOException ioe) {
                Timber.e(ioe,"cannot load root folders");
            } catch (JSONException je) {
                Timber.e(je,"cannot parse root folders");
            } catch (Exception e) {
                Timber.e(e, "cannot parse root folders");
            }
        }

        return folders;
    }


    /**
     * The inbox name is set every time, and the other special names only when they differ. When
     * several folders share a type, the last one in the list wins. An error on one folder is
     * logged and the loop goes on. The account is saved on every call that gets a non-null list.
     */
    private void autoDetectSpecialFolders(List<Folder> allFolders) {

        if (allFolders == null) {
            Timber.e("Null list of root-folders given. Skipping autoDetectSpecialFolders");
            return;
        }

        boolean spamFolderFound = false;
        boolean archivFolderFound = false;

        // autodetect folders based on their type
        for(Folder f : allFolders) {
            RESTFolder folder = (RESTFolder)f;
            try {
                String brandID = folder.getFolderType();
                if (brandID != null) {
                    if (brandID.equalsIgnoreCase(FOLDERTYPE_INBOX)) {
                        account.setInboxFolderName(folder.getName());
                    } else if (brandID.equalsIgnoreCase(FOLDERTYPE_DRAFTS)) {
                        if (!folder.getName().equals(account.getDraftsFolderName()))
                            account.setDraftsFolderName(folder.getName());
                    } else if (brandID.equalsIgnoreCase(FOLDERTYPE_SENT)) {
                        if (!folder.getName().equals(account.getSentFolderName()))
                            account.setSentFolderName(folder.getName());
                    } else if (brandID.equalsIgnoreCase(FOLDERTYPE_TRASH)) {
                        if (!folder.getName().equals(account.getTrashFolderName()))
                            account.setTrashFolderName(folder.getName());
                    } else if (brandID.equalsIgnoreCase(FOLDERTYPE_SPAM)) {
                        spamFolderFound = true;
                        if (!folder.getName().equals(account.getSpamFolderName()))
                            account.setSpamFolderName(folder.getName());
                    } else if (brandID.equalsIgnoreCase(FOLDERTYPE_OUTBOX)) {
                        if (!folder.getName().equals(account.getOutboxFolderName()))
                            account.setOutboxFolderName(folder.getName());
                    } else if (brandID.equalsIgnoreCase(FOLDERTYPE_ARCHIV)) {
                        archivFolderFound = true;
                        if(!folder.getName().equals(account.getArchiveFolderName())) {
                            account.setArchiveFolderName(folder.getName());
                        }
                    }
                }
            } catch(Exception e) {
                Timber.e(e, "cannot check folder for being a special folder");
            }
        }

        // With no SPAM or ARCHIV folder on the server, the setting becomes "-NONE-" instead of
        // keeping an earlier name.
        if (!spamFolderFound) {
            account.setSpamFolderName("-NONE-");
        }

        if (!archivFolderFound) {
            account.setArchiveFolderName("-NONE-");
        }

        account.save(Preferences.getPreferences(MailApplication.app));
    }


    @Override
    public boolean isMoveCapable() {
        return true;
    }

    @Override
    public boolean isPushCapable() {
        // Needs one of the four brand checks to match and the device to support cloud messaging.
        return (getAccount().isGMXNet() || getAccount().isWEBDE() || getAccount().isMailcom() || getAccount().isGMXCom()) && RESTPushRegistrar.isCloudMessagingSupportedByDevice(MailApplication.app);
    }

    @Override
    public Pusher getPusher(PushReceiver receiver) {
        // The same RESTPusher is returned on every call.
        if (this.pusher == null) {
            this.pusher = new RESTPusher(this);
        }

        return pusher;
    }

    /**
     * Stricter than isLoginNeeded, because it also needs a push service URI, so a session without
     * one logs in again; a failed login throws instead of returning false.
     */
    public synchronized void loginIfNeeded() throws MessagingException {
        if (null == loginLogic || null == loginLogic.getPacs() || null == loginLogic.getPacs().getPushServiceURI()) {
            if (!doLogin()){
                throw new MessagingException("Login was needed but failed");
            }
        }
    }

    public LoginLogic getLoginLogic() {
        return loginLogic;
    }

    /**
     * @return the PAY-MAIL status of this account
     */
    public AdvertisementShown requestPayMailState() {
        // Always tries a login first. The banner is shown only when a personal agent context
        // exists and is not paymail; a failed login gives NOBANNER.
        doLogin();
        PersonalAgentContext pacs = loginLogic == null ? null : loginLogic.getPacs();
        return (null != pacs && !pacs.isPaymail()) ? AdvertisementShown.SHOWBANNER : AdvertisementShown.NOBANNER;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData metaData) {
        this.userData = metaData;
    }

    /**
     * UNKNOWN is never produced by this class.
     */
    public enum AdvertisementShown{
        SHOWBANNER,
        NOBANNER,
        UNKNOWN
    }

    /**
     * Answers true only the first time for an account, since the key
     * "<uuid>.resetLastTimeLoginFail" defaults to true and is then stored as false in the app-wide
     * preferences.
     */
    private boolean shouldResetLastTimeLoginFail(Account account) {
            final Preferences preferences = Preferences.getPreferences(MailApplication.app);
            final SharedPreferences sharedPreferences = preferences.getPreferences();
            final boolean resetLoginError = sharedPreferences.getBoolean(account.getUuid() + ".resetLastTimeLoginFail", true);

            if (resetLoginError) {
                final SharedPreferences.Editor editor = preferences.getPreferences().edit();
                editor.putBoolean(account.getUuid() + ".resetLastTimeLoginFail", false);
                editor.commit();
            }

            return resetLoginError;
    }
}
