package com.melletix.k9;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import com.melletix.k9.mail.Store;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts of the app and the app-wide settings, kept in one SharedPreferences file. The
 * account list is the comma separated "accountUuids"; each account keeps its settings under its
 * uuid (see {@link Account}).
 */
public class Preferences {
    private static Preferences preferences;

    private final Context mContext;
    private final SharedPreferences mStorage;
    private Map<String, Account> accounts;
    private Account newAccount;

    private Preferences(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mStorage = mContext.getSharedPreferences("com.melletix.k9_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = new Preferences(context);
        }
        return preferences;
    }

    public SharedPreferences getPreferences() {
        return mStorage;
    }

    /**
     * Reloads the stored accounts. An account made by {@link #newAccount()} that was not saved yet
     * stays in the list.
     */
    public synchronized void refreshAccounts() {
        Map<String, Account> loaded = new LinkedHashMap<String, Account>();
        for (String uuid : mStorage.getString("accountUuids", "").split(",")) {
            if (!uuid.isEmpty()) {
                loaded.put(uuid, accounts != null && accounts.containsKey(uuid) ? accounts.get(uuid) : new Account(this, uuid));
            }
        }
        if (newAccount != null) {
            if (loaded.containsKey(newAccount.getUuid())) {
                newAccount = null;
            } else {
                loaded.put(newAccount.getUuid(), newAccount);
            }
        }
        accounts = loaded;
    }

    private Map<String, Account> accounts() {
        if (accounts == null) {
            refreshAccounts();
        }
        return accounts;
    }

    /**
     * All accounts in the order they were added.
     */
    public synchronized Account[] getAccounts() {
        Collection<Account> all = accounts().values();
        return all.toArray(new Account[all.size()]);
    }

    /**
     * The accounts that are not being deleted.
     */
    public synchronized Collection<Account> getAvailableAccounts() {
        List<Account> available = new ArrayList<Account>();
        for (Account account : accounts().values()) {
            if (account.isAvailable()) {
                available.add(account);
            }
        }
        return available;
    }

    public synchronized Account getAccount(String uuid) {
        return uuid == null ? null : accounts().get(uuid);
    }

    /**
     * The account of a row of the mail database, or null.
     */
    public Account getAccount(long accountId) {
        Cursor cursor = MailProviderClient.getAccount(accountId);
        try {
            return cursor != null && cursor.moveToFirst() ? getAccount(cursor.getString(cursor.getColumnIndex("uid"))) : null;
        } finally {
            Io.closeQuietly(cursor);
        }
    }

    /**
     * The account with this login name (or address). When several match, the preferred one is
     * taken if it is among them, else the first.
     */
    public synchronized Account getAccountByName(String name, Account preferred) {
        Account found = null;
        for (Account account : accounts().values()) {
            if (name.equalsIgnoreCase(account.getLoginName()) || name.equalsIgnoreCase(account.getEmail())) {
                if (account.equals(preferred)) {
                    return account;
                }
                if (found == null) {
                    found = account;
                }
            }
        }
        return found;
    }

    /**
     * The mail account that the given Android account was added for, or null.
     */
    public synchronized Account getAccountByAndroidAccount(android.accounts.Account androidAccount) {
        for (Account account : accounts().values()) {
            if (account.hasAndroidAccount() && account.getShallowAndroidAccount(mContext).equals(androidAccount)) {
                return account;
            }
        }
        return null;
    }

    /**
     * A new account with a fresh uuid and the lowest free account number. It is in the account
     * list from now on but stored only when saved.
     */
    public synchronized Account newAccount() {
        List<Integer> numbers = new ArrayList<Integer>();
        for (Account account : accounts().values()) {
            numbers.add(account.getAccountNumber());
        }
        int number = 0;
        while (numbers.contains(number)) {
            number++;
        }
        newAccount = new Account(UUID.randomUUID().toString(), number);
        accounts.put(newAccount.getUuid(), newAccount);
        return newAccount;
    }

    /**
     * Drops an account from {@link #newAccount()} that was not set up after all.
     */
    public synchronized void deletePendingNewAccount(Account account) {
        if (account != null && account.equals(newAccount)) {
            accounts().remove(account.getUuid());
            account.delete(this);
            newAccount = null;
        }
    }

    /**
     * Removes the account, its settings, its cached server connection and its Android account.
     */
    public synchronized void deleteAccount(Account account) {
        if (account == null) {
            return;
        }
        accounts().remove(account.getUuid());
        if (account.equals(newAccount)) {
            newAccount = null;
        }
        Store.removeAccount(account);
        if (account.hasAndroidAccount() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            AccountManager.get(mContext).removeAccountExplicitly(account.getShallowAndroidAccount(mContext));
        }
        account.delete(this);
        if (account.getUuid().equals(mStorage.getString("defaultAccountUuid", null))) {
            mStorage.edit().remove("defaultAccountUuid").commit();
        }
    }

    /**
     * The account marked as default; the first account when none is (or the marked one is gone),
     * which then becomes the default. Null without accounts.
     */
    public synchronized Account getDefaultAccount() {
        Account defaultAccount = getAccount(mStorage.getString("defaultAccountUuid", null));
        if (defaultAccount == null) {
            Account[] all = getAccounts();
            if (all.length > 0) {
                defaultAccount = all[0];
                setDefaultAccount(defaultAccount);
            }
        }
        return defaultAccount;
    }

    public void setDefaultAccount(Account account) {
        mStorage.edit().putString("defaultAccountUuid", account.getUuid()).commit();
    }

    public String getLastUsedAccountUuid() {
        return mStorage.getString("lastUsedAccountUuid", null);
    }

    /**
     * Also records the database id of the account, so both last-used values name the same
     * account.
     */
    public void setLastUsedAccountUuid(String uuid) {
        Account account = getAccount(uuid);
        SharedPreferences.Editor editor = mStorage.edit().putString("lastUsedAccountUuid", uuid);
        if (account != null && account.getId() > 0) {
            editor.putLong("lastUsedAccountId", account.getId());
        }
        editor.commit();
    }

    public long getLastUsedAccountId(long defaultId) {
        return mStorage.getLong("lastUsedAccountId", defaultId);
    }

    /**
     * Also records the uuid of the account with that database id, when it has one (the unified
     * account has none).
     */
    public void setLastUsedAccountId(Context context, long accountId) {
        SharedPreferences.Editor editor = mStorage.edit().putLong("lastUsedAccountId", accountId);
        Cursor cursor = MailProviderClient.getAccount(accountId);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                editor.putString("lastUsedAccountUuid", cursor.getString(cursor.getColumnIndex("uid")));
            }
        } finally {
            Io.closeQuietly(cursor);
        }
        editor.commit();
    }
}
