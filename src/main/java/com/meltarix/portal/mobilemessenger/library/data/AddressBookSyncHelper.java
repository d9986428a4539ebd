/*
 * Keeps the device address book, the local contact database and the server's contact list in step.
 * startSyncIfNotRunning checks READ_CONTACTS and an optional running flag. It then runs on a new
 * thread: it copies the phone's contacts into the database under a new sync version and drops
 * contacts from older syncs. Next it uploads contacts not yet synced, then fetches the remote list
 * starting from the version kept in default shared preferences. Every outcome reports
 * databaseConnection.hasUsers() to the callback.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.ConnectionToken;
import com.meltarix.portal.mobilemessenger.ManageAgendaUseCase;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookContact;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.protocol.Buddy;
import com.meltarix.portal.mobilemessenger.protocol.BuddyListener;
import com.meltarix.portal.mobilemessenger.protocol.Contact;
import com.meltarix.portal.mobilemessenger.protocol.ContactType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddressBookSyncHelper {

    public static final String VERSION = "VERSION";

    private static final String LOG_TAG = "AddressBookSyncService";
    private final Context context;
    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    private final ConnectionToken connectionToken;
    private final AddressBookConnection addressBookConnection;
    private final TrackingInfo trackingInfo;

    public AddressBookSyncHelper(Context context, DatabaseConnection<CursorLoader, Cursor> databaseConnection, ConnectionToken connectionToken, AddressBookConnection addressBookConnection, TrackingInfo trackingInfo) {
        this.context = context;
        this.databaseConnection = databaseConnection;
        this.connectionToken = connectionToken;
        this.addressBookConnection = addressBookConnection;
        this.trackingInfo = trackingInfo;
    }

    /**
     * Returns null when the permission is missing or another sync already holds the flag;
     * otherwise it returns the started thread. A null syncRunning disables the single-run guard.
     */
    public Thread startSyncIfNotRunning(AtomicBoolean syncRunning, final Callback<Boolean, Boolean> callback) {
        Thread thread = null;
        int permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(LOG_TAG, "READ_CONTACTS permission not granted, ignoring sync request");
        } else if (syncRunning != null && !syncRunning.compareAndSet(false, true)) {
            LogUtils.d(LOG_TAG, "Contacts sync already started, won't start again");
        } else {
            thread = new Thread() {
                @Override
                public void run() {
                    LogUtils.d(LOG_TAG, "Starting contacts sync");
                    try {
                        syncAddressBookLocally();
                        remoteAddUnsyncedContacts(callback);
                    } catch (RuntimeException e) {
                        AnalyticsTrackerInstance.trackException(e);
                        LogUtils.e(LOG_TAG, "Unexpected ex", e);
                        callback.onError(databaseConnection.hasUsers());
                    }
                }
            };
            thread.start();
        }

        return thread;
    }

    /**
     * Every contact is rewritten with the next sync version, and everything tagged with an older
     * one is deleted. Example: stored version 4 means all current contacts get 5, and contacts
     * still at 4 or lower, such as those removed from the phone, are removed. One-to-one chats are
     * refreshed afterwards.
     */
    private void syncAddressBookLocally() {
        List<AddressBookContact> realContacts = addressBookConnection.getFullAddressBook(trackingInfo.getCountryCode());
        long newSyncVersion = databaseConnection.getSyncVersion() + 1;
        databaseConnection.updateLocalContacts(realContacts, newSyncVersion);
        databaseConnection.removeAllContactsFromOlderSyncs(newSyncVersion);
        databaseConnection.updateOneToOneChats();
    }

    private void remoteAddUnsyncedContacts(final Callback<Boolean, Boolean> callback) {
        List<UserDetails> unSyncedContacts = databaseConnection.loadUnSyncedContacts();
        // With nothing to upload, the remote fetch starts at once without a remote version.
        if (unSyncedContacts == null || unSyncedContacts.size() <= 0) {
            syncAddressBookRemote(callback);
        } else {
            ManageAgendaUseCase.addContacts(connectionToken, convertToContacts(unSyncedContacts),
                    getRemoteAddUnsyncedContactsBuddyListener(unSyncedContacts, callback));
        }
    }

    /**
     * Entries without a phone number are left out, so the upload can be shorter than the list that
     * is later marked synced.
     */
    private List<Contact> convertToContacts(List<UserDetails> userDetailses) {
        List<Contact> contactList = new ArrayList<>();
        for (UserDetails userDetails : userDetailses) {
            if (userDetails.getPhoneNumber() != null) {
                contactList.add(new Contact(userDetails.getPhoneNumber(), ContactType.PHONE));
            }
        }
        return contactList;
    }

    private BuddyListener getRemoteAddUnsyncedContactsBuddyListener(final List<UserDetails> unSyncedContacts, final Callback<Boolean, Boolean> callback) {
        return new BuddyListener() {

            @Override
            public void onSuccess(String version, List<Buddy> buddies) {
                LogUtils.d(LOG_TAG, "Contacts upload OK");
                // The full list passed in is marked synced, then the remote fetch continues with
                // the version the upload returned.
                databaseConnection.markContactsSynced(unSyncedContacts);
                syncAddressBookRemote(version, callback);
            }

            @Override
            public void onError(Throwable ex) {
                callback.onError(databaseConnection.hasUsers());
            }

        };
    }

    /**
     * Used when no upload happened, so no remote version is passed on.
     */
    private void syncAddressBookRemote(final Callback<Boolean, Boolean> callback) {
        syncAddressBookRemote(null, callback);
    }

    private void syncAddressBookRemote(final String remoteVersion, final Callback<Boolean, Boolean> callback) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The last version stored by storeNewVersion, or the default when none has been stored
        // yet.
        String version = sharedPreferences.getString(AddressBookSyncHelper.VERSION, "");
        ManageAgendaUseCase.getContacts(connectionToken, version, remoteVersion, getSyncAddressBookRemoteBuddyListener(sharedPreferences, callback));
    }

    private BuddyListener getSyncAddressBookRemoteBuddyListener(final SharedPreferences sharedPreferences, final Callback<Boolean, Boolean> callback) {
        return new BuddyListener() {

            @Override
            public void onSuccess(String version, List<Buddy> buddies) {
                LogUtils.d(LOG_TAG, "Contacts sync done OK");
                // Buddies are written and the new version is saved before chats are refreshed and
                // the callback runs. Chats are refreshed only when at least one buddy arrived.
                addBuddiesToDatabase(buddies);
                storeNewVersion(sharedPreferences, version);
                if (buddies != null && buddies.size() > 0) {
                    databaseConnection.updateOneToOneChats();
                }
                callback.onSuccess(databaseConnection.hasUsers());
            }

            @Override
            public void onError(Throwable ex) {
                callback.onError(databaseConnection.hasUsers());
            }

        };
    }

    /**
     * Each buddy with a phone number has its address stored against that number; buddies without
     * one are skipped.
     */
    private void addBuddiesToDatabase(List<Buddy> buddies) {
        if (buddies != null) {
            for (Buddy buddy : buddies) {
                if (buddy.getPhone() != null) {
                    databaseConnection.updateRemoteContactPhone(buddy.getPhone(), buddy.getAddress());
                }
            }
        }
    }

    private void storeNewVersion(SharedPreferences sharedPreferences, String version) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(VERSION, version);
        // commit writes synchronously on the calling thread, so the version is persisted before
        // the callback fires.
        editor.commit();
    }

}
