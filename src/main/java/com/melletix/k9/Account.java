/*
 * Keeps one mail account's settings in memory and moves them to and from shared preferences. The
 * loading constructor reads the keys under the account's uuid prefix, save writes them back and
 * adds the uuid to the comma-separated account list, and delete removes both. Getters and setters
 * synchronize on the instance, so save writes a consistent set of values. A brand string selects,
 * through a static table, the domain of the login server's provider entry and two service ids for
 * REST access. Password and login token come from the store URI unless a password was set in
 * memory, and the account can create a matching Android system account and set up sync for it.
 */
package com.melletix.k9;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.melletix.k9.activity.setup.AccountProviderDetector;
import com.melletix.k9.activity.setup.Provider;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.store.LocalStore;
import com.meltarix.davsync.syncservice.SyncSetup;
import com.meltarix.davsync.syncservice.utils.BasicServiceOperationJobQueueFactory;
import com.meltarix.davsync.syncservice.utils.ServiceOperation;
import com.meltarix.davsync.syncservice.utils.ServiceOperationJobQueue;
import com.meltarix.davsync.syncservice.utils.SetupServiceIntents;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.authorities.AuthorityConfigFactory;
import com.meltarix.portal.authorities.JsonAuthorityConfigFactoryFactory;
import com.meltarix.portal.helper.Lazy;
import com.meltarix.portal.k9ui.restmail.MailAccountQuota;
import com.meltarix.portal.model.UserData;
import com.meltarix.portal.network.auth.LoginTokenProvider;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * A mail account: its server URIs, names of the special folders, notification and push settings.
 * Settings live in the {@link Preferences} under keys "&lt;uuid&gt;.&lt;name&gt;" and are written by
 * {@link #save(Preferences)}. The brand decides which login server (UAS) and service ids the
 * account uses.
 */
public class Account implements BaseAccount, LoginTokenProvider {

    /**
     * The mode is stored by its constant name and read back with valueOf, so a renamed or removed
     * constant makes stored values unreadable.
     */
    public enum FolderMode {
        NONE, FIRST_CLASS
    }

    /** Deleted messages stay on the server. */
    public static final int DELETE_POLICY_NEVER = 0;
    /** Deleted messages are moved to the trash on the server. */
    public static final int DELETE_POLICY_ON_DELETE = 2;

    /**
     * Brand -> {domain whose provider entry names the login server, mail service id, one-time
     * token service id}.
     */
    private static final Map<String, String[]> BRANDS = new HashMap<String, String[]>();

    static {
        // Each array is read by position: index 0 by getUasHost, index 1 by getMailServiceId and
        // index 2 by getOTTServiceId. Keys must equal the strings the is* methods compare and the
        // value stored as the brand.
        BRANDS.put("webde", new String[]{"web.de", "mail-webde", "ott-webde"});
        BRANDS.put("gmxde", new String[]{"gmx.net", "mail-gmxde", "ott-gmxde"});
        BRANDS.put("gmxcom", new String[]{"gmx.com", "mail-gmxcom", "ott-gmxcom"});
        BRANDS.put("mailcom", new String[]{"mail.com", "mail-mailcom", "ott-mailcom"});
        BRANDS.put("eue", new String[]{"online.de", "mail-eue", "ott-eue"});
    }

    /**
     * Fixed for the object's life; it prefixes every settings key and alone decides equals and
     * hashCode.
     */
    private final String mUuid;
    /**
     * Stays -1 until getId finds the database row; any value not above zero makes getId query
     * again.
     */
    private long mId = -1;
    private int mAccountNumber;
    private String mStoreUri;
    private String mTransportUri;
    private String mDescription;
    private String mName;
    private String mEmail;
    private String mLoginName;
    /**
     * Neither written by save nor read by the loading constructor, so it lasts only as long as
     * this object; getPassword falls back to the store URI while it is null.
     */
    private String mPassword;
    private String mEuebrand;
    /**
     * Persisted as an int through widening, so a missing key loads as the char with code 0.
     */
    private char mNedstatAccountType;
    private String mSignature;
    private boolean mSignatureUse;
    private boolean mSignatureBeforeQuotedText;
    private boolean mNotifyNewMail = true;
    private int mAutomaticCheckIntervalMinutes = 30;
    private FolderMode mFolderPushMode = FolderMode.NONE;
    private boolean mUsingRestPush;
    private int mDeletePolicy = DELETE_POLICY_ON_DELETE;
    private long mLastTimeUserEnteredAccount;
    private boolean mLastLoginFailed;
    private boolean mAlreadyAskedForPGPActivation;
    private long mLastAutomaticCheckTime;
    private long mLastNotifiedInternalDate;
    private boolean mHasAndroidAccount;
    /**
     * Defaults to INBOX, while the other special folders stay null until set or loaded.
     */
    private String mInboxFolderName = "INBOX";
    private String mDraftsFolderName;
    private String mTrashFolderName;
    private String mOutboxFolderName;
    private String mSentFolderName;
    private String mSpamFolderName;
    private String mArchiveFolderName;
    /**
     * JSON text of the last quota; setMailQuota also writes it on its own.
     */
    private String mMailQuota;
    /**
     * Final and shared: callers change it through getNotificationSetting, and load and save handle
     * it under the "<uuid>.notification." prefix.
     */
    private final NotificationSetting mNotificationSetting = new NotificationSetting();
    /**
     * Volatile because setInDeleteProcess and isAvailable take no lock, so a write is seen by
     * other threads at once.
     */
    private volatile boolean mInDeleteProcess;

    /**
     * A new account with default settings; it is stored on the first save.
     */
    Account(String uuid, int accountNumber) {
        // The other fields keep their initializer defaults, e.g. a 30-minute check interval and
        // the on-delete policy; nothing is written until save.
        this.mUuid = uuid;
        this.mAccountNumber = accountNumber;
    }

    /**
     * Loads a stored account.
     */
    Account(Preferences preferences, String uuid) {
        this.mUuid = uuid;
        SharedPreferences prefs = preferences.getPreferences();
        // Every key is the uuid, a dot and the setting name, e.g. uuid u1 gives "u1.storeUri".
        String p = uuid + ".";
        mAccountNumber = prefs.getInt(p + "accountNumber", 0);
        mStoreUri = prefs.getString(p + "storeUri", null);
        mTransportUri = prefs.getString(p + "transportUri", null);
        mDescription = prefs.getString(p + "description", null);
        mName = prefs.getString(p + "name", null);
        mEmail = prefs.getString(p + "email", null);
        mLoginName = prefs.getString(p + "loginName", null);
        mEuebrand = prefs.getString(p + "euebrand", null);
        mNedstatAccountType = (char) prefs.getInt(p + "nedstatAccountType", 0);
        mSignature = prefs.getString(p + "signature", null);
        // Field initializers have already run, so passing the current field as the default keeps
        // it when the key is missing; an account without stored values thus loads notifyNewMail
        // true and a 30-minute interval.
        mSignatureUse = prefs.getBoolean(p + "signatureUse", mSignatureUse);
        mSignatureBeforeQuotedText = prefs.getBoolean(p + "signatureBeforeQuotedText", mSignatureBeforeQuotedText);
        mNotifyNewMail = prefs.getBoolean(p + "notifyNewMail", mNotifyNewMail);
        mAutomaticCheckIntervalMinutes = prefs.getInt(p + "automaticCheckIntervalMinutes", mAutomaticCheckIntervalMinutes);
        // An unknown stored name makes valueOf throw IllegalArgumentException, which ends the
        // loading.
        mFolderPushMode = FolderMode.valueOf(prefs.getString(p + "folderPushMode", mFolderPushMode.name()));
        mUsingRestPush = prefs.getBoolean(p + "usingRestPush", mUsingRestPush);
        mDeletePolicy = prefs.getInt(p + "deletePolicy", mDeletePolicy);
        mLastTimeUserEnteredAccount = prefs.getLong(p + "lastTimeUserEnteredAccount", 0);
        mLastLoginFailed = prefs.getBoolean(p + "lastLoginFailed", false);
        mAlreadyAskedForPGPActivation = prefs.getBoolean(p + "alreadyAskedForPGPActivation", false);
        mLastAutomaticCheckTime = prefs.getLong(p + "lastAutomaticCheckTime", 0);
        mLastNotifiedInternalDate = prefs.getLong(p + "lastNotifiedInternalDate", 0);
        mHasAndroidAccount = prefs.getBoolean(p + "hasAndroidAccount", false);
        mInboxFolderName = prefs.getString(p + "inboxFolderName", mInboxFolderName);
        mDraftsFolderName = prefs.getString(p + "draftsFolderName", null);
        mTrashFolderName = prefs.getString(p + "trashFolderName", null);
        mOutboxFolderName = prefs.getString(p + "outboxFolderName", null);
        mSentFolderName = prefs.getString(p + "sentFolderName", null);
        mSpamFolderName = prefs.getString(p + "spamFolderName", null);
        mArchiveFolderName = prefs.getString(p + "archiveFolderName", null);
        mMailQuota = prefs.getString(p + "mailQuota", null);
        // Notification settings live under a nested prefix, e.g. "u1.notification.".
        mNotificationSetting.load(prefs, p + "notification.");
    }

    /**
     * Writes all settings and adds the account to the stored account list.
     */
    public synchronized void save(Preferences preferences) {
        SharedPreferences prefs = preferences.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        String p = mUuid + ".";
        // The account list is a single comma-separated string of uuids.
        String uuids = prefs.getString("accountUuids", "");
        // Wrapping both sides in commas matches whole entries only: list "a,b" and uuid "b" give
        // ",a,b,", which contains ",b,", so nothing is added, while uuid "a" is not found in list
        // "ab,c" because ",ab,c," lacks ",a,".
        if (!("," + uuids + ",").contains("," + mUuid + ",")) {
            // An empty list gets the uuid alone, so the string never starts with a comma.
            editor.putString("accountUuids", uuids.isEmpty() ? mUuid : uuids + "," + mUuid);
        }
        editor.putInt(p + "accountNumber", mAccountNumber);
        editor.putString(p + "storeUri", mStoreUri);
        editor.putString(p + "transportUri", mTransportUri);
        editor.putString(p + "description", mDescription);
        editor.putString(p + "name", mName);
        editor.putString(p + "email", mEmail);
        editor.putString(p + "loginName", mLoginName);
        editor.putString(p + "euebrand", mEuebrand);
        editor.putInt(p + "nedstatAccountType", mNedstatAccountType);
        editor.putString(p + "signature", mSignature);
        editor.putBoolean(p + "signatureUse", mSignatureUse);
        editor.putBoolean(p + "signatureBeforeQuotedText", mSignatureBeforeQuotedText);
        editor.putBoolean(p + "notifyNewMail", mNotifyNewMail);
        editor.putInt(p + "automaticCheckIntervalMinutes", mAutomaticCheckIntervalMinutes);
        editor.putString(p + "folderPushMode", mFolderPushMode.name());
        editor.putBoolean(p + "usingRestPush", mUsingRestPush);
        editor.putInt(p + "deletePolicy", mDeletePolicy);
        editor.putLong(p + "lastTimeUserEnteredAccount", mLastTimeUserEnteredAccount);
        editor.putBoolean(p + "lastLoginFailed", mLastLoginFailed);
        editor.putBoolean(p + "alreadyAskedForPGPActivation", mAlreadyAskedForPGPActivation);
        editor.putLong(p + "lastAutomaticCheckTime", mLastAutomaticCheckTime);
        editor.putLong(p + "lastNotifiedInternalDate", mLastNotifiedInternalDate);
        editor.putBoolean(p + "hasAndroidAccount", mHasAndroidAccount);
        editor.putString(p + "inboxFolderName", mInboxFolderName);
        editor.putString(p + "draftsFolderName", mDraftsFolderName);
        editor.putString(p + "trashFolderName", mTrashFolderName);
        editor.putString(p + "outboxFolderName", mOutboxFolderName);
        editor.putString(p + "sentFolderName", mSentFolderName);
        editor.putString(p + "spamFolderName", mSpamFolderName);
        editor.putString(p + "archiveFolderName", mArchiveFolderName);
        editor.putString(p + "mailQuota", mMailQuota);
        mNotificationSetting.save(editor, p + "notification.");
        // commit applies every edit of this editor in one write, so the list entry and the
        // settings appear together; the in-memory password is not among them.
        editor.commit();
    }

    /**
     * Removes the account from the stored list together with all its settings.
     */
    synchronized void delete(Preferences preferences) {
        SharedPreferences prefs = preferences.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder uuids = new StringBuilder();
        // Splitting "" yields one empty entry, which the isEmpty check skips; removing b from
        // "a,b,c" rebuilds the list as "a,c".
        for (String uuid : prefs.getString("accountUuids", "").split(",")) {
            if (!uuid.isEmpty() && !uuid.equals(mUuid)) {
                // The separator is added only once the builder holds an entry, so the result has
                // no leading comma.
                uuids.append(uuids.length() > 0 ? "," : "").append(uuid);
            }
        }
        editor.putString("accountUuids", uuids.toString());
        // The keys come from the preferences before any edit, so removals don't disturb the loop;
        // the trailing dot keeps uuid "a" from removing the keys of an account "ab".
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(mUuid + ".")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    /**
     * The id of the account's row in the mail database, or -333 while it has none.
     */
    public long getId() {
        // A cached positive id skips the database; -1 and the not-found value both start a new
        // query.
        if (mId <= 0) {
            Cursor cursor = MailProviderClient.getAccount(mUuid);
            try {
                // A null cursor or an empty result gives the not-found value; otherwise the id
                // comes from the _id column of the first row.
                mId = cursor != null && cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("_id")) : -333L;
            } finally {
                // Closes the cursor even when reading it throws.
                Io.closeQuietly(cursor);
            }
        }
        return mId;
    }

    public int getAccountNumber() {
        return mAccountNumber;
    }

    /**
     * A data URI naming this account, e.g. to tell the intents of two accounts apart.
     */
    public Uri getContentUri() {
        return Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".account/" + mUuid);
    }

    /**
     * Besides the server settings, the store URI is where getPassword and getLoginToken read
     * credentials, so setting it changes what they return.
     */
    public synchronized String getStoreUri() {
        return mStoreUri;
    }

    public synchronized void setStoreUri(String storeUri) {
        this.mStoreUri = storeUri;
    }

    public synchronized String getTransportUri() {
        return mTransportUri;
    }

    public synchronized void setTransportUri(String transportUri) {
        this.mTransportUri = transportUri;
    }

    @Override
    public synchronized String getDescription() {
        return mDescription;
    }

    public synchronized void setDescription(String description) {
        this.mDescription = description;
    }

    public synchronized String getName() {
        return mName;
    }

    public synchronized void setName(String name) {
        this.mName = name;
    }

    @Override
    public synchronized String getEmail() {
        return mEmail;
    }

    public synchronized void setEmail(String email) {
        this.mEmail = email;
    }

    public synchronized String getLoginName() {
        return mLoginName;
    }

    public synchronized void setLoginName(String loginName) {
        this.mLoginName = loginName;
    }

    /**
     * The password given at setup (kept in memory only), else the one in the store URI; null for
     * accounts that log in with a token.
     */
    public synchronized String getPassword() {
        if (mPassword != null) {
            return mPassword;
        }
        // The store URI is parsed again on each call; a parsing failure gives null, not an
        // exception.
        UserData userData = getUserData();
        return userData == null ? null : userData.getPassword();
    }

    public synchronized void setPassword(String password) {
        this.mPassword = password;
    }

    /**
     * The decrypted login token from the store URI, or null when the account has none.
     */
    @Override
    public String getLoginToken() {
        // Not synchronized itself; getStoreUri takes the lock while the URI is read.
        UserData userData = getUserData();
        return userData == null ? null : userData.getLoginToken();
    }

    /**
     * Any failure while building the URI or the user data, including a null store URI, is logged
     * and becomes null, so callers only check for null.
     */
    private UserData getUserData() {
        try {
            return new UserData(new URI(getStoreUri()));
        } catch (Exception e) {
            Timber.w(e, "No user data in store URI of %s", mUuid);
            return null;
        }
    }

    public synchronized String getEuebrand() {
        return mEuebrand;
    }

    public synchronized void setEuebrand(String euebrand) {
        this.mEuebrand = euebrand;
    }

    public synchronized char getNedstatAccountType() {
        return mNedstatAccountType;
    }

    public synchronized void setNedstatAccountType(char nedstatAccountType) {
        this.mNedstatAccountType = nedstatAccountType;
    }

    public boolean isWEBDE() {
        // Each brand check compares the stored brand with a fixed key of BRANDS; a null brand
        // never matches.
        return "webde".equals(getEuebrand());
    }

    public boolean isGMXNet() {
        return "gmxde".equals(getEuebrand());
    }

    public boolean isGMXCom() {
        return "gmxcom".equals(getEuebrand());
    }

    public boolean isMailcom() {
        return "mailcom".equals(getEuebrand());
    }

    public boolean isEue() {
        return "eue".equals(getEuebrand());
    }

    /**
     * True for the brands that have a login server and REST services.
     */
    public boolean hasRestInfrastructure() {
        // A brand missing from BRANDS, or no brand at all, gives false, and the service id getters
        // then return null.
        return getEuebrand() != null && BRANDS.containsKey(getEuebrand());
    }

    /**
     * Accounts of a brand with a login server can log in with a login token instead of a password.
     */
    public boolean canUseTokenLogin() {
        return hasRestInfrastructure();
    }

    public boolean isUsingRestStore() {
        String storeUri = getStoreUri();
        // The check is on the prefix only, so any scheme that starts with rest counts.
        return storeUri != null && storeUri.startsWith("rest");
    }

    public boolean isUsingRestTransport() {
        String transportUri = getTransportUri();
        return transportUri != null && transportUri.startsWith("rest");
    }

    /**
     * The login server as host[:port]: that of the store URI for REST accounts, else that of the
     * brand's provider entry; null for accounts without a brand.
     */
    public String getUasHost() {
        try {
            // REST accounts take the login host straight from their own store URI, and the
            // provider lookup serves only the others.
            if (isUsingRestStore()) {
                return hostAndPort(new URI(getStoreUri()));
            }
            if (hasRestInfrastructure()) {
                // Index 0 of the brand entry is the domain whose provider entry is looked up; a
                // missing provider gives null.
                Provider provider = AccountProviderDetector.getProviderForDomain(MailApplication.app, BRANDS.get(getEuebrand())[0]);
                return provider == null ? null : hostAndPort(provider.getIncomingUriTemplate());
            }
        } catch (Exception e) {
            // Parse errors and lookup failures are logged and end in null, the same as the
            // no-brand case.
            Timber.e(e, "No login server for account %s", mUuid);
        }
        return null;
    }

    private static String hostAndPort(URI uri) {
        // getPort is -1 when the URI has no port: host h alone gives "h", and host h with port 993
        // gives "h:993".
        return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    public String getMailServiceId() {
        // hasRestInfrastructure guards the lookup, so BRANDS.get can't return null here.
        return hasRestInfrastructure() ? BRANDS.get(getEuebrand())[1] : null;
    }

    public String getOTTServiceId() {
        return hasRestInfrastructure() ? BRANDS.get(getEuebrand())[2] : null;
    }

    public synchronized String getSignature() {
        return mSignature;
    }

    public synchronized void setSignature(String signature) {
        this.mSignature = signature;
    }

    public synchronized void setSignatureUse(boolean signatureUse) {
        this.mSignatureUse = signatureUse;
    }

    public synchronized void setSignatureBeforeQuotedText(boolean signatureBeforeQuotedText) {
        this.mSignatureBeforeQuotedText = signatureBeforeQuotedText;
    }

    public synchronized boolean isNotifyNewMail() {
        return mNotifyNewMail;
    }

    public synchronized void setNotifyNewMail(boolean notifyNewMail) {
        this.mNotifyNewMail = notifyNewMail;
    }

    public NotificationSetting getNotificationSetting() {
        return mNotificationSetting;
    }

    public synchronized int getAutomaticCheckIntervalMinutes() {
        return mAutomaticCheckIntervalMinutes;
    }

    /**
     * @return true when the interval changed
     */
    public synchronized boolean setAutomaticCheckIntervalMinutes(int automaticCheckIntervalMinutes) {
        // Setting 30 when it is already 30 returns false, so only a real change reports true.
        boolean changed = mAutomaticCheckIntervalMinutes != automaticCheckIntervalMinutes;
        this.mAutomaticCheckIntervalMinutes = automaticCheckIntervalMinutes;
        return changed;
    }

    public synchronized FolderMode getFolderPushMode() {
        return mFolderPushMode;
    }

    /**
     * @return true when the mode changed
     */
    public synchronized boolean setFolderPushMode(FolderMode folderPushMode) {
        // Compared by identity, which is exact for enum constants.
        boolean changed = mFolderPushMode != folderPushMode;
        this.mFolderPushMode = folderPushMode;
        return changed;
    }

    public synchronized boolean isUsingRestPush() {
        return mUsingRestPush;
    }

    public synchronized void setUsingRestPush(boolean usingRestPush) {
        this.mUsingRestPush = usingRestPush;
    }

    public synchronized int getDeletePolicy() {
        return mDeletePolicy;
    }

    public synchronized long getLastTimeUserEnteredAccount() {
        return mLastTimeUserEnteredAccount;
    }

    public synchronized void setLastTimeUserEnteredAccount(long lastTimeUserEnteredAccount) {
        this.mLastTimeUserEnteredAccount = lastTimeUserEnteredAccount;
    }

    public synchronized boolean isLastLoginFailed() {
        return mLastLoginFailed;
    }

    public synchronized void setLastLoginFailed(boolean lastLoginFailed) {
        this.mLastLoginFailed = lastLoginFailed;
    }

    public synchronized boolean isAlreadyAskedForPGPActivation() {
        return mAlreadyAskedForPGPActivation;
    }

    public synchronized void setAlreadyAskedForPGPActivation(boolean alreadyAskedForPGPActivation) {
        this.mAlreadyAskedForPGPActivation = alreadyAskedForPGPActivation;
    }

    public synchronized long getmLastAutomaticCheckTime() {
        return mLastAutomaticCheckTime;
    }

    public synchronized void setLastAutomaticCheckTime(long lastAutomaticCheckTime) {
        this.mLastAutomaticCheckTime = lastAutomaticCheckTime;
    }

    public synchronized long getLastNotifiedInternalDate() {
        return mLastNotifiedInternalDate;
    }

    public synchronized void setLastNotifiedInternalDate(long lastNotifiedInternalDate) {
        this.mLastNotifiedInternalDate = lastNotifiedInternalDate;
    }

    public synchronized String getInboxFolderName() {
        return mInboxFolderName;
    }

    public synchronized void setInboxFolderName(String inboxFolderName) {
        this.mInboxFolderName = inboxFolderName;
    }

    public synchronized String getDraftsFolderName() {
        return mDraftsFolderName;
    }

    public synchronized void setDraftsFolderName(String draftsFolderName) {
        this.mDraftsFolderName = draftsFolderName;
    }

    public synchronized String getTrashFolderName() {
        return mTrashFolderName;
    }

    public synchronized void setTrashFolderName(String trashFolderName) {
        this.mTrashFolderName = trashFolderName;
    }

    public synchronized String getOutboxFolderName() {
        return mOutboxFolderName;
    }

    public synchronized void setOutboxFolderName(String outboxFolderName) {
        this.mOutboxFolderName = outboxFolderName;
    }

    public synchronized String getSentFolderName() {
        return mSentFolderName;
    }

    public synchronized void setSentFolderName(String sentFolderName) {
        this.mSentFolderName = sentFolderName;
    }

    public synchronized String getSpamFolderName() {
        return mSpamFolderName;
    }

    public synchronized void setSpamFolderName(String spamFolderName) {
        this.mSpamFolderName = spamFolderName;
    }

    public synchronized String getArchiveFolderName() {
        return mArchiveFolderName;
    }

    public synchronized void setArchiveFolderName(String archiveFolderName) {
        this.mArchiveFolderName = archiveFolderName;
    }

    /**
     * Keeps the quota reported by the server and saves it right away.
     */
    public void setMailQuota(Preferences preferences, MailAccountQuota quota) {
        synchronized (this) {
            // Only the assignment is locked; the commit below writes this one key and doesn't go
            // through save.
            mMailQuota = quota.toJson().toString();
        }
        preferences.getPreferences().edit().putString(mUuid + ".mailQuota", mMailQuota).commit();
    }

    /**
     * The last quota reported by the server, or the quota of an empty answer while none was.
     */
    public MailAccountQuota getMailaccountQuota(Preferences preferences) {
        // The stored value wins, and the field is used only when the key is missing.
        String quota = preferences.getPreferences().getString(mUuid + ".mailQuota", mMailQuota);
        try {
            // A null quota becomes an empty JSON object, so a quota object is always returned.
            return new MailAccountQuota(quota == null ? new JSONObject() : new JSONObject(quota));
        } catch (Exception e) {
            Timber.e(e, "Stored quota of %s is unreadable", mUuid);
            // Unreadable stored text also yields the empty-object quota instead of an exception.
            return new MailAccountQuota(new JSONObject());
        }
    }

    public boolean isAvailable() {
        // False only while setInDeleteProcess(true) is in effect.
        return !mInDeleteProcess;
    }

    /**
     * While an account is being deleted it counts as unavailable, so no new work starts on it.
     */
    public void setInDeleteProcess(boolean inDeleteProcess) {
        this.mInDeleteProcess = inDeleteProcess;
    }

    public Store getRemoteStore() throws MessagingException {
        return Store.getRemoteInstance(this);
    }

    public LocalStore getLocalStore() throws MessagingException {
        return LocalStore.getLocalInstance(this);
    }

    public void storeInterceptionUrl(String url) {
        // These values are committed at once to the application's preferences, not through the
        // Preferences passed to save, under keys with the account's uuid prefix.
        interceptionPrefs().edit().putString(mUuid + ".interceptionUrl", url).commit();
    }

    public String getInterceptionUrl() {
        return interceptionPrefs().getString(mUuid + ".interceptionUrl", null);
    }

    public void cleanInterceptionUrl() {
        // Removes the key instead of storing null, so getInterceptionUrl returns its null default
        // again.
        interceptionPrefs().edit().remove(mUuid + ".interceptionUrl").commit();
    }

    public void storeInterceptionOttTimestamp(long timestamp) {
        interceptionPrefs().edit().putLong(mUuid + ".interceptionOttTimestamp", timestamp).commit();
    }

    public long getInterceptionOttTimestamp() {
        // 0 means no timestamp was stored; the shown timestamp uses the same default.
        return interceptionPrefs().getLong(mUuid + ".interceptionOttTimestamp", 0);
    }

    public void storeInterceptionShownTimestamp(long timestamp) {
        interceptionPrefs().edit().putLong(mUuid + ".interceptionShownTimestamp", timestamp).commit();
    }

    public long getInterceptionShownTimestamp() {
        return interceptionPrefs().getLong(mUuid + ".interceptionShownTimestamp", 0);
    }

    private static SharedPreferences interceptionPrefs() {
        // Found through the running application, so these methods need no context argument but
        // rely on MailApplication.app having been set in onCreate.
        return Preferences.getPreferences(MailApplication.app).getPreferences();
    }

    public synchronized boolean hasAndroidAccount() {
        return mHasAndroidAccount;
    }

    /**
     * The Android account of this mail account as it is named, whether or not it exists.
     */
    public android.accounts.Account getShallowAndroidAccount(Context context) {
        // Uses the login name when it is set, else the email, so changing the login name changes
        // which system account this names.
        String name = getLoginName() != null ? getLoginName() : getEmail();
        return new android.accounts.Account(name, context.getString(R.string.account_type));
    }

    /**
     * The Android account of this mail account; it is added to the system on first use.
     */
    public Lazy<android.accounts.Account> getLazyAndroidAccount(final Context context) {
        // Only the application context is captured, so the returned Lazy doesn't hold on to the
        // passed context.
        final Context appContext = context.getApplicationContext();
        return new Lazy<android.accounts.Account>() {
            @Override
            public android.accounts.Account get() {
                android.accounts.Account androidAccount = getShallowAndroidAccount(appContext);
                // Each get checks the flag; once it is set, later calls just build the Account
                // value again without calling AccountManager.
                if (!hasAndroidAccount()) {
                    Bundle userData = new Bundle();
                    // The uuid in the user data ties the system account back to this mail account.
                    userData.putString("accountUuid", mUuid);
                    AccountManager.get(appContext).addAccountExplicitly(androidAccount, null, userData);
                    // The flag is set under the account lock, then save persists it with all other
                    // settings so that the next load knows the system account was added.
                    synchronized (Account.this) {
                        mHasAndroidAccount = true;
                    }
                    save(Preferences.getPreferences(appContext));
                }
                return androidAccount;
            }
        };
    }

    /**
     * Sets up every sync authority that the brand's configuration lists for the Android account
     * of this mail account. Contacts sync is switched on only when asked to; the others always
     * are. Blocks until all authorities are done.
     */
    public void initializeSync(Context context, final boolean enableContactsSync) {
        // The brand picks the JSON authority configuration, and its authorities decide which sync
        // setups act.
        final AuthorityConfigFactory configs = new JsonAuthorityConfigFactoryFactory(context).authorityConfigFactory(getEuebrand());
        // Calling get first makes sure the system account exists before any authority is set up
        // for it.
        final android.accounts.Account androidAccount = getLazyAndroidAccount(context).get();
        Context appContext = context.getApplicationContext();
        ServiceOperationJobQueue<SyncSetup> queue = new BasicServiceOperationJobQueueFactory(appContext).jobQueue(new SetupServiceIntents(appContext));
        try {
            queue.job(new ServiceOperation<SyncSetup>() {
                @Override
                public void executeOn(SyncSetup syncSetup) {
                    String authority = syncSetup.authority();
                    // Authorities missing from the brand's configuration are left untouched.
                    if (configs.hasAuthority(authority)) {
                        syncSetup.setup(androidAccount, configs.authorityConfig(authority));
                        // Sync is switched on for every configured authority except contacts,
                        // which follows enableContactsSync: with false, contacts gets false and
                        // every other authority true.
                        syncSetup.updateSyncEnabled(androidAccount, enableContactsSync || !ContactsContract.AUTHORITY.equals(authority));
                    }
                }
            });
            queue.waitForCompletion();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption; the method then
            // returns without an error.
            Thread.currentThread().interrupt();
        } finally {
            // The queue is closed on every path, including interruption.
            queue.close(appContext);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two objects with the same uuid are equal whatever their other settings, in step with
        // hashCode.
        return o instanceof Account && mUuid.equals(((Account) o).mUuid);
    }

    @Override
    public int hashCode() {
        return mUuid.hashCode();
    }

    @Override
    public String toString() {
        // The description may be null, and then so is the result.
        return getDescription();
    }
}
