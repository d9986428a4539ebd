/*
 * Drives invitations to contacts who are not yet messenger users. Invites go out through a
 * ServiceBinder, and the device contacts editor can be opened for a number. After an edit or a
 * registration, the local contact and chat rows are moved to the new number or username. The id
 * returned by openContactDetailsForEditing is meant to come back as the contactId of
 * updateDataFromEditedContact, and TrackingInfo only supplies the country code used to normalise
 * edited numbers.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.contacts.ContactUtilities;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.library.analytics.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.service.ServerCommunication;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;

import javax.inject.Inject;

public class InvitationProcessManager {

    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    private final TrackingInfo trackingInfo;

    @Inject
    public InvitationProcessManager(@NonNull DatabaseConnection<CursorLoader, Cursor> databaseConnection,
                                    @NonNull TrackingInfo trackingInfo) {
        this.databaseConnection = databaseConnection;
        this.trackingInfo = trackingInfo;
    }

    public void sendInvite(ServiceBinder serviceBinder, String phoneNumber, ChatMessage message) {
        serviceBinder.sendInvite(phoneNumber, message);
    }

    public void sendInvite(ServiceBinder serviceBinder, String phoneNumber, String message) {
        serviceBinder.sendInvite(phoneNumber, message);
    }

    /**
     * Sends nothing now: the invite goes out from the listener's loggedIn callback, so it waits
     * until the binder reports a login.
     */
    public void retryLastFailedInvitation(final ServiceBinder serviceBinder, final String phoneNumber, final ChatMessage message) {
        serviceBinder.setServerListener(new ServerCommunication.SimpleServerListener() {
            @Override
            public void loggedIn() {
                InvitationProcessManager.this.sendInvite(serviceBinder, phoneNumber, message);
            }
        });
    }

    /**
     * Returns the looked-up id, or -1 for an unknown number, for the caller to pass to
     * updateDataFromEditedContact once the editor returns.
     */
    public long openContactDetailsForEditing(final Context context,
                                             final String contactPhoneNumber) {
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        long contactRawId = getRawContactId(contactPhoneNumber);
        Uri contactUri = getContactUri(contactRawId);
        intent.setData(contactUri);
        // Asks the contacts editor to close after saving, which returns the user to the calling
        // screen.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        context.startActivity(intent);
        return contactRawId;
    }

    /**
     * Reads the raw contact id from the first matching row, or -1 when no row matches; the cursor
     * is closed even if reading throws.
     */
    private long getRawContactId(final String contactPhoneNumber) {
        long contactId;
        Cursor c = null;
        try {
            c = databaseConnection.loadUserByJidOrPhoneNumber(contactPhoneNumber);
            if (c.moveToFirst()) {
                contactId = c.getLong(c.getColumnIndex(Database.COLUMN_RAW_CONTACT_ID));
            } else {
                contactId = -1;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contactId;
    }

    private Uri getContactUri(long contactId) {
        Uri contactUri;
        // The -1 from getRawContactId opens the contacts list instead of a single contact; id 42
        // gives the Contacts URI with "/42" appended.
        if (contactId >= 0) {
            contactUri = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId));
        } else {
            contactUri = Contacts.CONTENT_URI;
        }
        return contactUri;
    }

    /**
     * Returns the sanitised new number, or null when the contact has no phone row, in which case
     * the database is left untouched.
     */
    public String updateDataFromEditedContact(final Context context,
                                              final long contactId,
                                              final String oldPhoneNumber) {
        String editedPhoneNumber = getUpdatedPhoneNumber(context.getContentResolver(), contactId);
        if (editedPhoneNumber != null) {
            editedPhoneNumber = ContactUtilities.sanitizePhone(editedPhoneNumber, context, trackingInfo.getCountryCode());
            databaseConnection.updateContactPhoneNumber(oldPhoneNumber, editedPhoneNumber);
            // The chat lookup still uses oldPhoneNumber as its key, even though the contact row
            // has already been renumbered.
            updateChatName(oldPhoneNumber, editedPhoneNumber);
        }
        return editedPhoneNumber;
    }

    @VisibleForTesting
    void updateChatName(String oldPhoneNumber, String newUsername) {
        Chat chat = databaseConnection.loadChat(oldPhoneNumber, Chat.TYPE_USER, false);
        if (chat != null) {
            chat.setName(newUsername);
            databaseConnection.updateChat(chat);
        }
    }

    /**
     * Queries the system contacts provider with the id as a bound argument; when there are several
     * numbers only the first returned row is used, and null means the contact has none.
     */
    private String getUpdatedPhoneNumber(final ContentResolver contentResolver, long contactId) {
        String phoneNumber = null;
        final Uri phoneContentUri = Phone.CONTENT_URI;
        final String[] projection = { Phone.NUMBER };
        final String selection = Phone.CONTACT_ID + " = ?";
        final String[] selectionArgs = { String.valueOf(contactId) };
        final Cursor cursor = contentResolver.query(phoneContentUri, projection, selection, selectionArgs, null);
        try {
            if (cursor.moveToFirst()) {
                phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            }
        } finally {
            cursor.close();
        }
        return phoneNumber;
    }

    /**
     * If a user chat under the new username already exists, the chat keyed by the phone number is
     * deleted so that two chats don't remain; otherwise the phone chat is renamed to the username.
     */
    public void updateDataForRegisteredUser(String phoneNumber, String newUsername) {
        databaseConnection.updateContactJid(phoneNumber, newUsername);
        Chat chat = databaseConnection.loadChat(newUsername, Chat.TYPE_USER, false);
        if (chat != null) {
            databaseConnection.deleteChat(phoneNumber);
        } else {
            updateChatName(phoneNumber, newUsername);
        }
    }
}
